/*
 * Holds overridable string defaults: a project type, three directory names and two file-name
 * suffixes.
 */
package com.torronix.plugins.mconf

class MconfPluginExtension {
	String projectType = "lib"
	String filterDir = "filter"
	String templateDir = "template"
	String destDir = "gen"
	String appExtension = "-app.groovy"
	String testExtension = "-test.groovy"
}

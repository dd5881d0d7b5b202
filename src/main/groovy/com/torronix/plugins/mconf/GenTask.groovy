/*
 * Builds a Copy task that gathers resource templates into one destination directory for a chosen
 * environment key. Calling setUpGenConfig registers child copy specs, first for each compile
 * project dependency and then for this project. Each spec writes into app-resources or
 * test-resources. Templates are token-filtered from that key's config file when it exists; the
 * nofilter folders are copied as they are.
 */
package com.torronix.plugins.mconf

import org.apache.tools.ant.filters.ReplaceTokens
import org.gradle.api.internal.artifacts.dependencies.DefaultProjectDependency
import org.gradle.api.tasks.Copy

/**
 * generates filtered resources and non filtered resources
 */
class GenTask extends Copy {

    def setUpGenConfig(String key) {
        destinationDir = project.file(project.mconf.destDir)

        // Only project dependencies are read, and their app templates use this project's folder
        // names and the same key's filter file.
        for (def entry : project.configurations.compile.getAllDependencies()) {
            if (entry instanceof DefaultProjectDependency) {
                setFilteredCopy(entry.dependencyProject.file(project.mconf.templateDir + '/app-resources'),
                        entry.dependencyProject.file(project.mconf.filterDir + '/' + key + project.mconf.appExtension), 'app-resources')
                setCopy(entry.dependencyProject.file(project.mconf.templateDir + '/app-resources-nofilter'), 'app-resources')
            }
        }

        setFilteredCopy(project.file(project.mconf.templateDir + '/test-resources'),
                project.file(project.mconf.filterDir + '/' + key + project.mconf.testExtension), 'test-resources')
        setFilteredCopy(project.file(project.mconf.templateDir + '/app-resources'),
                project.file(project.mconf.filterDir + '/' + key + project.mconf.appExtension), 'app-resources')

        setCopy(project.file(project.mconf.templateDir + '/app-resources-nofilter'), 'app-resources')
        setCopy(project.file(project.mconf.templateDir + '/test-resources-nofilter'), 'test-resources')

        // The task named cleanConf must run before this copy.
        dependsOn('cleanConf')
    }

    //If filter does not exist just copy
    private def setFilteredCopy(def templatePath, def filterPath, String destPath) {
        // When the filter file is missing, the templates are copied with no token replacement.
        if(filterPath.exists()) {
            ConfigObject confObj = new ConfigSlurper().parse(filterPath.toURI().toURL())
            // flatten turns nested settings into dotted keys, so db { url = 'x' } becomes db.url
            // and replaces @db.url@ in templates. ReplaceTokens takes text only, so each value
            // is turned into its text.
            Map map = confObj.flatten().collectEntries { k, v -> [k, v.toString()] }

            into (destPath) {
                from (templatePath) {
                    filter(ReplaceTokens, tokens: map)
                }
            }
        } else {
            into (destPath) {
                from (templatePath)
            }
        }
    }

    private def setCopy(def templatePath, String destPath) {
        into (destPath) {
            from(templatePath)
        }
    }
}

/*
 * Gradle Delete task that removes the generated test and app resource directories.
 */
package com.torronix.plugins.mconf

import org.gradle.api.tasks.Delete

class CleanConfTask extends Delete {
    Object destDir = "gen"
    Object templateDir = "template"
    Object defaultFilterFile = "filter/dev.map"

    CleanConfTask(){
        // Relative paths resolve against the project directory when the task runs.
        delete project.mconf.destDir + "/test-resources", project.mconf.destDir + "/app-resources"
    }
}

/*
 * Turns a config key into a Zip setup that bundles the project jar, runtime dependencies and
 * generated resources into a key-prefixed archive under the root project's output_zip.
 */
package com.torronix.plugins.mconf

import org.gradle.api.tasks.bundling.Zip

class BuildZipTask extends Zip {
    void setConfig(String key) {
        destinationDir = project.rootProject.file('output_zip')
        archiveName = key + '-' + archiveName
        into('lib') {
            from(project.jar.archivePath)
            from(project.configurations.runtime)
        }
        into('conf') {
            from(project.mconf.destDir + '/app-resources')
        }
        from('resource/shell')
        from('resource/so')

        dependsOn('jar')
        // The task name is 'gen' plus the key as given, so key prod requires a task named genprod.
        dependsOn('gen' + key)
    }
}

/*
 * Registers the mconf extension and, once the project is evaluated, scans the configured filter
 * directory for files ending in the test or app extension. Within each extension group, every file
 * must have the same flattened ConfigSlurper keys, or configuration fails. The file-name text
 * before the first hyphen becomes a config type. Each type gets a gen task, plus a zip task when
 * projectType is "app".
 */
package com.torronix.plugins.mconf

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class MconfPlugin implements Plugin<Project> {

    void apply(Project project) {

        project.extensions.create('mconf', MconfPluginExtension)

        // Deferred until after evaluation so values set in the build script's mconf block are
        // visible when the tasks are created.
        project.afterEvaluate {
            project.tasks.create('cleanConf', CleanConfTask)

            //Now create the tasks, which requires some filesystem iteration..
            File[] allFiles = project.file(project.mconf.filterDir).listFiles(new FilenameFilter() {
                @Override
                boolean accept(File dir, String name)
                {
                    return name.endsWith(project.mconf.testExtension) || name.endsWith(project.mconf.appExtension)
                }
            })

            //do some validation of the filter keys in the same set of files..
            validateFilters(project, allFiles.findAll{ it.name.endsWith(project.mconf.testExtension)})
            validateFilters(project, allFiles.findAll{ it.name.endsWith(project.mconf.appExtension)})

            //collect the config types from the file name prefixes
            Set types = new HashSet()
            // A name like "dev-settings" yields type "dev". A name with no hyphen makes indexOf
            // return -1, and substring then throws. The set collapses duplicate types from test
            // and app files.
            allFiles.each{ File file ->
                types.add(file.name.substring(0, file.name.indexOf('-')))
            }

            types.each { type ->
                project.tasks.create("gen${type}", GenTask, new Action<GenTask>() {
                    void execute(GenTask task) {
                        task.setUpGenConfig(type)
                    }
                })

                if (project.mconf.projectType == "app") {
                    project.tasks.create("build${type}Zip", BuildZipTask, new Action<BuildZipTask>() {
                        void execute(BuildZipTask task) {
                            task.setConfig(type)
                        }
                    })
                }

            }
        }
    }

    private void validateFilters(project, files) {
        Set keys = null
        String standard = null
        files.each{ file ->
            ConfigObject conf = new ConfigSlurper().parse(file.toURI().toURL())
            Map filterMap = conf.flatten()
            // The first file's key set becomes the reference. Each later file must match it
            // exactly, and the error names both files. An empty group passes unchecked.
            if (keys == null) {
                keys = filterMap.keySet()
                standard = file.name
            }
            else if (! keys.equals(filterMap.keySet()))
            {
                throw new RuntimeException("[${project.name}] $standard does not match keys with ${file.name}")
            }
        }
    }
}

/*
 * Applies the compiled plugin to a small app project that compiles against a lib project, runs
 * Debian's gradle on it and checks the files that come out.
 */
package com.torronix.plugins.mconf

import java.util.zip.ZipFile
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Each test writes a fresh two-project build into the rule's temporary folder and runs a real
 * gradle process on it, so no state carries over between tests.
 */
class MconfPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Entries in files replace the default file at the same path, because Groovy map addition lets
     * the right-hand map win on duplicate keys.
     */
    private void build(String mconf, Map files = [:]) {
        // Backslashes become forward slashes so a Windows path can sit inside the quoted
        // files(...) call in build.gradle.
        String classes = new File('target/classes').absolutePath.replace('\\', '/')
        ([
            'settings.gradle': "rootProject.name = 'app'\ninclude 'lib'",
            'build.gradle': """buildscript { dependencies { classpath files('$classes') } }
allprojects { apply plugin: 'java'; apply plugin: 'mconf' }
mconf { $mconf }
dependencies { compile project(':lib') }""",
            'filter/dev-app.groovy': "db { url = 'jdbc:dev'; port = 5432 }",
            'filter/prod-app.groovy': "db { url = 'jdbc:prod'; port = 1 }",
            'filter/dev-test.groovy': "user = 'tester'",
            'template/app-resources/app.properties': 'url=@db.url@ port=@db.port@',
            'template/test-resources/test.properties': 'user=@user@',
            'template/app-resources-nofilter/raw.txt': 'raw=@x@',
            'template/test-resources-nofilter/rawtest.txt': 'raw=@x@',
            'lib/filter/dev-app.groovy': "name = 'libdev'",
            'lib/template/app-resources/lib.properties': 'name=@name@',
        ] + files).each { path, text ->
            File file = new File(tmp.root, path)
            // Parent directories must exist first because most paths are nested, for example
            // template/app-resources.
            file.parentFile.mkdirs()
            file.text = text
        }
    }

    /**
     * Merging stderr into stdout lets a failing build's message appear in the assertion. Reading
     * the whole stream before waitFor keeps a full pipe from stalling the child process.
     */
    private String gradle(int exitCode, String... tasks) {
        Process process = new ProcessBuilder(['gradle', '--offline', '--no-daemon', '-q', '-p', tmp.root.path] + tasks.toList())
                .redirectErrorStream(true).start()
        String output = process.inputStream.text
        assert process.waitFor() == exitCode, output
        output
    }

    private String gen(String path) {
        new File(tmp.root, 'gen/' + path).text
    }

    @Test
    void genFiltersEachGroupWithItsEnvFileAndCopiesTheRest() {
        build('')
        gradle(0, 'gendev')
        assert gen('app-resources/app.properties') == 'url=jdbc:dev port=5432'
        assert gen('test-resources/test.properties') == 'user=tester'
        assert gen('app-resources/lib.properties') == 'name=libdev'
        assert gen('app-resources/raw.txt') == 'raw=@x@'
        assert gen('test-resources/rawtest.txt') == 'raw=@x@'

        // The same tree is rebuilt for prod. There is no prod-test or lib prod file, so those
        // tokens stay unreplaced.
        gradle(0, 'genprod')
        assert gen('app-resources/app.properties') == 'url=jdbc:prod port=1'
        assert gen('test-resources/test.properties') == 'user=@user@'
        assert gen('app-resources/lib.properties') == 'name=@name@'
    }

    @Test
    void filterFilesOfOneGroupMustShareKeys() {
        // qa-app defines only other while dev-app defines db, so even listing tasks must fail with
        // exit code 1.
        build('', ['filter/qa-app.groovy': 'other = 1'])
        assert gradle(1, 'tasks') =~ /\[app\] \S+-app\.groovy does not match keys with \S+-app\.groovy/
    }

    @Test
    void cleanConfRemovesGeneratedResources() {
        build('')
        gradle(0, 'gendev')
        gradle(0, 'cleanConf')
        assert !new File(tmp.root, 'gen/app-resources').exists()
        assert !new File(tmp.root, 'gen/test-resources').exists()
    }

    @Test
    void buildZipBundlesJarsConfAndResourcesForAnAppProjectOnly() {
        // The settings directory stands in for filter, so only settings/dev-app.groovy supplies
        // the db values.
        build("projectType = 'app'; filterDir = 'settings'; destDir = 'out'", [
            'settings/dev-app.groovy': "db { url = 'jdbc:zip'; port = 2 }",
            'resource/shell/run.sh': 'echo run',
            'resource/so/native.so': 'so',
        ])
        gradle(0, 'builddevZip')
        // Exactly one archive is expected, named from the environment and project.
        assert new File(tmp.root, 'output_zip').list() as List == ['dev-app.zip']
        ZipFile zip = new ZipFile(new File(tmp.root, 'output_zip/dev-app.zip'))
        // Entries ending in a slash are directories and are dropped. Test resources, such as
        // test.properties and rawtest.txt, are expected to be absent.
        assert zip.entries()*.name.findAll { !it.endsWith('/') }.sort() == ['conf/app.properties', 'conf/lib.properties',
                'conf/raw.txt', 'lib/app.jar', 'lib/lib.jar', 'native.so', 'run.sh']
        assert zip.getInputStream(zip.getEntry('conf/app.properties')).text == 'url=jdbc:zip port=2'
        zip.close()
    }
}

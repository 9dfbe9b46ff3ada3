// Build helper run by gmavenplus in phase initialize.
// 1. Maven resolves AARs but puts none on a class path: each AAR is unpacked to target/aars/<g>-<a>-<v>/
//    and stands on the class path as its classes.jar; its res/ folder and manifest package go to aapt.
// 2. The synthetic-views compiler plugin is built for kotlin-compiler-embeddable: its relocated
//    com.intellij references are mapped back so that the plain compiler of kotlin-maven-plugin loads it.
import java.util.zip.*
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.objectweb.asm.*
import org.objectweb.asm.commons.*

def target = new File(project.build.directory)
def resArgs = []
def packages = []
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true

def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dir, e.name)
            if (e.directory) { out.mkdirs() } else { out.parentFile.mkdirs(); out.bytes = zf.getInputStream(e).bytes }
        }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}-${a.version}")
    if (!dir.exists()) unzip(a.file, dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) new ZipOutputStream(new FileOutputStream(classes)).close()
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resArgs << "-S ${res.path}"
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = (manifest.text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        if (pkg && pkg != 'pl.selvalor.ks_aow' && res.directory) packages << pkg
    }
    a.file = classes
    a.artifactHandler = handler
}
project.properties['aar.res.args'] = resArgs.join(' ')
project.properties['aar.packages'] = packages.unique().join(':')
def genR = new File(target, 'generated-sources/r')
genR.mkdirs()
project.addCompileSourceRoot(genR.path)

def kaeSrc = new File(target, 'kae-src').listFiles()?.find { it.name.endsWith('.jar') }
def kae = new File(project.properties['kae.jar'])
if (kaeSrc && !kae.exists()) {
    kae.parentFile.mkdirs()
    def remapper = new Remapper() {
        String map(String name) { name.startsWith('org/jetbrains/kotlin/com/intellij/') ? name.substring('org/jetbrains/kotlin/'.length()) : name }
    }
    new ZipFile(kaeSrc).withCloseable { zf ->
        new ZipOutputStream(new FileOutputStream(kae)).withCloseable { zos ->
            zf.entries().each { e ->
                if (e.directory) return
                def bytes = zf.getInputStream(e).bytes
                if (e.name.endsWith('.class')) {
                    def writer = new ClassWriter(0)
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0)
                    bytes = writer.toByteArray()
                }
                zos.putNextEntry(new ZipEntry(e.name))
                zos.write(bytes)
                zos.closeEntry()
            }
        }
    }
}

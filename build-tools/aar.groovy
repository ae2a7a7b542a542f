// Android library (AAR) dependencies for a Maven build: each AAR's classes.jar goes on the
// class path in place of the .aar, its res/ goes into the resource table that aapt builds
// (target/resources.ap_), and R classes are generated for the libraries' packages.
def target = new File(project.build.directory)
def aarDir = new File(target, 'aar')
def base = project.basedir
// aapt (the older one, Debian's) reads AAR resources once a few newer forms are put back to old ones,
// and knows the framework only up to API 29: folders for API 30+ are left out.
def fixRes(File res) {
  res.listFiles()?.each { d ->
    if (d.name =~ /-v(3\d)/) { d.deleteDir(); return }
    if (!d.name.startsWith('values')) return
    d.eachFile { f ->
      f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                     .replaceAll(/(?m)^.*android:lStar.*$/, '')
    }
  }
}
def resDirs = [new File(base, 'src/main/res')]
def pkgs = [] as LinkedHashSet
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(aarDir, "${a.groupId}-${a.artifactId}-${a.version}")
  if (!new File(dir, 'AndroidManifest.xml').exists()) {
    ant.unzip(src: a.file, dest: dir)
    fixRes(new File(dir, 'res'))
  }
  def jar = new File(dir, 'classes.jar')
  def libs = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
  if (libs) {  // rare: merge libs/*.jar into the classes jar so one file stands for the AAR
    jar = new File(dir, 'all-classes.jar')
    if (!jar.exists()) ant.jar(destfile: jar, duplicate: 'preserve') {
      zipfileset(src: new File(dir, 'classes.jar'))
      libs.each { zipfileset(src: it, excludes: 'META-INF/*.SF,META-INF/*.RSA') }
    }
  }
  if (!jar.exists()) ant.jar(destfile: jar) { fileset(dir: dir, includes: 'none') }
  a.file = jar
  a.artifactHandler.addedToClasspath = true
  def res = new File(dir, 'res')
  if (res.list()) resDirs << res
  def m = new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/
  if (m.find()) pkgs << m.group(1)
}
log.info("aar: ${pkgs.size()} libraries, ${resDirs.size() - 1} res folders")

def gen = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def newest = (resDirs.collectMany { d -> [d] + d.listFiles().toList().collectMany { it.isDirectory() ? it.listFiles().toList() : [it] } } + [manifest, project.file]).collect { it.lastModified() }.max()
if (!apk.exists() || apk.lastModified() < newest) {
  gen.deleteDir(); gen.mkdirs()
  def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', manifest.path,
             '-I', project.properties['framework.res'], '-F', apk.path, '-J', gen.path]
  resDirs.each { cmd += ['-S', it.path] }
  def p = cmd.execute()
  def out = new StringBuffer(); p.consumeProcessOutput(out, out)
  if (p.waitFor() != 0) { log.error(out.toString()); throw new RuntimeException('aapt failed') }
  // one R class for each library package, all alike; the app's own and material3's are given
  def r = gen.listFiles().find { it.name == 'R.java' } ?: new File(gen, 'com/mivania/patinete/R.java')
  def text = r.text.replaceFirst(/package [\w.]+;/, 'package PKG;')
  gen.deleteDir()
  (pkgs - ['androidx.compose.material3', 'com.mivania.patinete']).each { pk ->
    def f = new File(gen, pk.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.text = text.replace('package PKG;', "package ${pk};")
  }
}
project.addCompileSourceRoot(gen.path)

// Robolectric reads the manifest and the resource table from here
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\n" +
           "android_merged_assets=${new File(base, 'src/main/assets').path}\nandroid_custom_package=com.mivania.patinete\n"

#!/usr/bin/env python3
"""Android build steps that Maven lacks. Run by exec-maven-plugin (generate-sources) in the
project directory, after maven-dependency-plugin copied every AAR to target/aar/<scope>/.

  1. classes.jar (and libs/*.jar) of each AAR is unzipped into target/classes, or into
     target/test-classes for test-scoped AARs: so kotlinc, javac and surefire see them.
  2. Each AAR's res/ is copied to target/aar/res/<name>/, rewritten where Debian's aapt (v1)
     can't read what AGP/aapt2 wrote (macros, <id>, fraction dimens, android: attrs with a
     format, forward @id references).
  3. aapt links app + library resources against the framework resources of argv[1] (Debian's
     framework-res.apk: android-all 15's resources.arsc is too new for aapt v1)
     into target/resources.ap_ (for Robolectric) and com/example/.../R.java (app package).
  4. Every AAR package, and each package named after argv[1], gets an R whose nested classes extend the app's R classes, so the
     libraries' own R.id.x / R.string.y references resolve to the merged IDs at run time.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

T = 'target'
framework, extra_packages = sys.argv[1], sys.argv[2:]
FRAMEWORK_API = 29  # Debian's framework-res.apk
manifest = 'src/main/AndroidManifest.xml'
stamp = f'{T}/android-res.stamp'
inputs = ['pom.xml', manifest] + [os.path.join(r, f) for d in ('src/main/res', 'src/main/assets', 'tools')
                                  for r, _, fs in os.walk(d) for f in fs]
if os.path.exists(stamp) and all(os.path.getmtime(f) <= os.path.getmtime(stamp) for f in inputs):
    print('android-res: up to date')
    sys.exit(0)

if not shutil.which('aapt'):
    sys.exit('android-res: aapt not found; install it with: apt-get install -y aapt')
gen, res_root = f'{T}/generated-sources/r', f'{T}/aar/res'
shutil.rmtree(gen, ignore_errors=True)
shutil.rmtree(res_root, ignore_errors=True)
libs = []  # (name, package, {path: bytes} of res/)
for aar in sorted(glob.glob(f'{T}/aar/*/*.aar')):
    scope, name = os.path.basename(os.path.dirname(aar)), os.path.basename(aar)[:-4]
    dest = f'{T}/test-classes' if scope == 'test' else f'{T}/classes'
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                zipfile.ZipFile(io.BytesIO(z.read(entry))).extractall(dest)
        pkg = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        res = {e[4:]: z.read(e) for e in z.namelist() if e.startswith('res/') and not e.endswith('/')}
    libs.append((name, pkg, res))

dump = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
fw_attrs, dropped = set(re.findall(r'android:attr/(\w+)', dump)), set()
macros = {}
for _, _, res in libs:
    for path, data in res.items():
        if path.startswith('values'):
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', data.decode('utf-8'), re.S):
                macros[m.group(1)] = m.group(2).strip()


def fix(path, text):
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    if not path.startswith('values'):
        return text.replace('"@id/', '"@+id/')  # aapt v1 wants ids declared before use
    text = re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%p?)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    # android: attributes newer than the framework (lStar, API 31) leave their styleables
    return re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                  lambda m: m.group(0) if m.group(1) in fw_attrs else dropped.add(m.group(1)) or '', text)


res_args = []
for name, _, res in libs:
    for path, data in res.items():
        api = re.search(r'-v(\d+)/', path)
        if api and int(api.group(1)) > FRAMEWORK_API:
            continue  # needs platform resources newer than the framework linked against
        out = os.path.join(res_root, name, path)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if path.endswith('.xml'):
            data = fix(path, data.decode('utf-8')).encode('utf-8')
        open(out, 'wb').write(data)
    if res:
        res_args += ['-S', os.path.join(res_root, name)]

os.makedirs(gen)
assets = ['-A', 'src/main/assets'] if os.path.isdir('src/main/assets') else []
# foreground service types newer than the framework (health, API 34) are left out of aapt's copy;
# Robolectric reads the manifest itself
fgs_api29 = {'dataSync', 'mediaPlayback', 'phoneCall', 'location', 'connectedDevice', 'mediaProjection', 'manifest'}
aapt_manifest = f'{T}/aapt/AndroidManifest.xml'
os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
open(aapt_manifest, 'w').write(re.sub(
    r'\s*android:foregroundServiceType="([^"]*)"',
    lambda m: (lambda kept: f' android:foregroundServiceType="{kept}"' if kept else '')(
        '|'.join(t for t in m.group(1).split('|') if t in fgs_api29)),
    open(manifest).read()))
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', aapt_manifest, '-S', 'src/main/res',
                *res_args, *assets, '-I', framework, '-J', gen, '-F', f'{T}/resources.ap_'], check=True)

app_pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
app_r = os.path.join(gen, *app_pkg.split('.'), 'R.java')
text = open(app_r).read().replace('public static final class', 'public static class')
# the library reads <styleable>_android_<attr>: give it the index of its own copy of the attribute
text = re.sub(rf'(int (\w+)_({"|".join(dropped) or "-"}) = (\d+);)',
              r'\1\n        public static final int \2_android_\3 = \4;', text)
open(app_r, 'w').write(text)
types = re.findall(r'public static class (\w+)', text)
for pkg in sorted(({p for _, p, _ in libs} | set(extra_packages)) - {app_pkg}):
    out = os.path.join(gen, *pkg.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    body = ''.join(f'  public static class {t} extends {app_pkg}.R.{t} {{}}\n' for t in types)
    open(out, 'w').write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')
open(stamp, 'w').close()
print(f'android-res: {len(libs)} AARs, {len(res_args) // 2} with res/, R for {len({p for _, p, _ in libs})} packages')

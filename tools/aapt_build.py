#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path, compiles the resources
with Debian's aapt (the app's res with the libraries' res), keeping every id of the committed R.java files, makes
the library R classes, and writes Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
GEN = os.path.join(T, 'generated-sources', 'aapt')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = ['com/dratatix/player/R.java', 'androidx/recyclerview/R.java', 'androidx/lifecycle/runtime/R.java']


def unpack(aar, classes_dir, work):
    """Extracts an AAR's classes.jar and libs/*.jar into classes_dir, its res into work; returns (res dir, package)."""
    os.makedirs(classes_dir, exist_ok=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(work)
    for jar in [os.path.join(work, 'classes.jar')] + glob.glob(os.path.join(work, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as j:
                j.extractall(classes_dir)
    res = os.path.join(work, 'res')
    rtxt = os.path.join(work, 'R.txt')
    pkg = None
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(work, 'AndroidManifest.xml'), encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
    return (res if os.path.isdir(res) else None), pkg


def patch_library_res(res):
    """The two aapt2-only forms in the libraries' res that aapt v1 rejects."""
    for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(f, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            open(f, 'w', encoding='utf-8').write(fixed)


def pinned_values(out):
    """public.xml and ids.xml from the committed R.java files, so aapt gives every committed id its value."""
    entries, ids = [], []
    for rel in COMMITTED_R:
        text = open(os.path.join(ROOT, 'src/main/java', rel), encoding='utf-8').read()
        for block in re.finditer(r'static final class (\w+) \{(.*?)\n\s*\}', text, re.S):
            kind = block.group(1)
            if kind in ('attr', 'styleable'):
                continue
            for name, value in re.findall(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', block.group(2)):
                if kind == 'style':
                    name = name.replace('_', '.')
                entries.append('  <public type="%s" name="%s" id="%s"/>' % (kind, name, value))
                if kind == 'id':
                    ids.append('  <item type="id" name="%s"/>' % name)
    os.makedirs(out, exist_ok=True)
    open(os.path.join(out, 'public.xml'), 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(entries))
    open(os.path.join(out, 'ids.xml'), 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(ids))


def main():
    classes, test_classes = os.path.join(T, 'classes'), os.path.join(T, 'test-classes')
    lib_res, packages = [], []
    for scope, dest in (('main', classes), ('test', test_classes)):
        for aar in sorted(glob.glob(os.path.join(T, 'aars', scope, '*.aar'))):
            work = os.path.join(T, 'aars', 'x', os.path.basename(aar)[:-4])
            shutil.rmtree(work, ignore_errors=True)
            res, pkg = unpack(aar, dest, work)
            if scope == 'main':
                if res:
                    patch_library_res(res)
                    lib_res.append(res)
                if pkg and pkg not in packages:
                    packages.append(pkg)
    pinned = os.path.join(T, 'pinned-res')
    pinned_values(os.path.join(pinned, 'values'))
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    apk = os.path.join(T, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--non-constant-id', '-I', FRAMEWORK,
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', pinned, '-S', os.path.join(ROOT, 'src/main/res')]
    for res in lib_res:
        cmd += ['-S', res]
    cmd += ['-m', '-J', GEN, '--extra-packages', ':'.join(packages), '-F', apk]
    if subprocess.call(cmd) != 0:
        sys.exit('aapt failed')
    for rel in COMMITTED_R:
        generated = os.path.join(GEN, rel)
        if os.path.exists(generated):
            os.remove(generated)
    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dratatix.player\n'
        % (apk, os.path.join(ROOT, 'src/main/AndroidManifest.xml')))


main()

#!/usr/bin/env python3
"""Links the app's res with the unpacked AARs' res into an apk for Robolectric (Debian's aapt, Android 10).

Usage: aapt_link.py BASEDIR TARGET SRC_OUT CLASSES
- unpacks each AAR (TARGET/aar/*.aar) beside itself, and its classes.jar and libs/*.jar into CLASSES;
- copies each AAR's res (TARGET/aar/*/res) to TARGET/aar-res, rewritten into the form this aapt reads;
- runs aapt on src/main/AndroidManifest.xml and src/main/res with them, giving TARGET/app.apk;
- puts the generated R.java of the library packages into SRC_OUT (the app's R.java is checked in);
- writes com/android/tools/test_config.properties on the test class path.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

base, target, src_out, classes = sys.argv[1:5]
aar_dir = os.path.join(target, 'aar')
res_out = os.path.join(target, 'aar-res')
gen = os.path.join(target, 'aapt-gen')
apk = os.path.join(target, 'app.apk')
manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
app_res = os.path.join(base, 'src/main/res')
assets = os.path.join(target, 'assets')
framework = '/usr/share/android-framework-res/framework-res.apk'


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def read_macros(res):
    macros = {}
    for folder in os.listdir(res):
        if folder.startswith('values'):
            for name in os.listdir(os.path.join(res, folder)):
                text = open(os.path.join(res, folder, name), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    return macros


def rewrite(text, folder, macros):
    def expand(m):
        value = macros[m.group(1)]
        return re.sub(r'@macro/(\w+)', expand, value)
    text = re.sub(r'@macro/(\w+)', expand, text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    # The framework here has no android:lStar; a local attr keeps R's ColorStateListItem_android_lStar.
    text = re.sub(r'<attr name="android:lStar"[^>]*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)

    def styleable(m):
        return re.sub(r'<attr\s[^>]*name="android:[^"]+"[^>]*>',
                      lambda a: re.sub(r'\s+format="[^"]*"', '', a.group(0)), m.group(0))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    if folder.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(aar):
    res = os.path.join(aar_dir, aar, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    macros = read_macros(res)
    out = os.path.join(res_out, aar)
    shutil.rmtree(out, ignore_errors=True)
    for folder in os.listdir(res):
        if api_level(folder) >= 30:
            continue
        os.makedirs(os.path.join(out, folder))
        for name in os.listdir(os.path.join(res, folder)):
            src, dst = os.path.join(res, folder, name), os.path.join(out, folder, name)
            if name.endswith('.xml'):
                text = rewrite(open(src, encoding='utf-8').read(), folder, macros)
                open(dst, 'w', encoding='utf-8').write(text)
            else:
                shutil.copyfile(src, dst)
    return out


def package_of(aar):
    text = open(os.path.join(aar_dir, aar, 'AndroidManifest.xml'), encoding='utf-8').read()
    return re.search(r'package="([^"]+)"', text).group(1)


def unpack(aar):
    folder = os.path.join(aar_dir, aar[:-4])
    shutil.rmtree(folder, ignore_errors=True)
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        z.extractall(folder)
        for name in z.namelist():
            if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                with zipfile.ZipFile(os.path.join(folder, name)) as jar:
                    jar.extractall(classes, [n for n in jar.namelist() if not n.startswith('META-INF/')])
    return aar[:-4]


res_dirs, packages = [], []
for aar in sorted(unpack(f) for f in os.listdir(aar_dir) if f.endswith('.aar')):
    out = copy_res(aar)
    r_txt = os.path.join(aar_dir, aar, 'R.txt')
    if out:
        res_dirs.append(out)
    if out or (os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0):
        packages.append(package_of(aar))

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
os.makedirs(assets, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '-M', manifest, '-S', app_res]
for d in res_dirs:
    cmd += ['-S', d]
cmd += ['--auto-add-overlay', '--non-constant-id', '--extra-packages', ':'.join(packages),
        '-I', framework, '-A', assets, '-F', apk, '-J', gen]
subprocess.run(cmd, check=True)

app_r = os.path.join('com', 'quamevan', 'hhc', 'R.java')
for folder, _, files in os.walk(gen):
    for name in files:
        rel = os.path.relpath(os.path.join(folder, name), gen)
        if rel != app_r:
            os.makedirs(os.path.dirname(os.path.join(src_out, rel)), exist_ok=True)
            shutil.copyfile(os.path.join(folder, name), os.path.join(src_out, rel))

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n'
            'android_custom_package=com.quamevan.hhc\n' % (apk, manifest, assets))

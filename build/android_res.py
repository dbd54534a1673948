#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy put in TARGET/aar,
puts their classes on the class path, runs aapt once for the app and every library (R classes and the
resource file Robolectric reads) and writes test_config.properties for Robolectric."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

APP_PACKAGE = 'com.lanlera.PhoneDoctorPlus'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

target = os.path.abspath(sys.argv[1])
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
aar_dir = os.path.join(target, 'aar')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
os.makedirs(classes, exist_ok=True)
os.makedirs(test_classes, exist_ok=True)


def unzip_classes(jar, into):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith('.class') or (not name.endswith('/') and not name.startswith('META-INF/')):
                z.extract(name, into)


res_dirs, packages = [], []
for path in sorted(glob.glob(os.path.join(aar_dir, '*.jar'))):
    unzip_classes(path, classes)
for path in sorted(glob.glob(os.path.join(aar_dir, '*.aar'))):
    name = os.path.basename(path)[:-4]
    out = os.path.join(aar_dir, name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(path) as z:
        z.extractall(out)
    into = test_classes if name.startswith('test-') else classes
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            unzip_classes(jar, into)
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    res = os.path.join(out, 'res')
    if os.path.isdir(res) and os.listdir(res) and not name.startswith('test-'):
        # aapt 1 knows no <id name="x"/> inside values files
        for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
            text = open(values, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
            # nor a format given again to a framework attribute
            fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
            if fixed != text:
                open(values, 'w', encoding='utf-8').write(fixed)
        res_dirs.append(res)
        packages.append(package)

main = os.path.join(base, 'src', 'main')
assets = os.path.join(target, 'assets')
shutil.rmtree(assets, ignore_errors=True)
if os.path.isdir(os.path.join(main, 'assets')):
    shutil.copytree(os.path.join(main, 'assets'), assets)
else:
    os.makedirs(assets)
# the database asset is made from its committed SQL
sql = os.path.join(main, 'db', 'phonedoctor.sql')
if os.path.exists(sql):
    import sqlite3
    db = os.path.join(assets, 'phonedoctor.db')
    con = sqlite3.connect(db)
    con.executescript(open(sql, encoding='utf-8').read())
    con.commit()
    con.close()

r_dir = os.path.join(target, 'generated-sources', 'r')
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, 'resources.ap_')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(main, 'AndroidManifest.xml'),
       '-S', os.path.join(main, 'res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-A', assets, '-I', FRAMEWORK, '-J', r_dir, '-F', apk, '--custom-package', APP_PACKAGE]
if packages:
    cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(test_classes, 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write('android_resource_apk=%s\nandroid_custom_package=%s\n' % (apk, APP_PACKAGE))

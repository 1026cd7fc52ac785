#!/usr/bin/env python3
"""Android build steps Maven has no plugin for (run in generate-sources by exec-maven-plugin).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aars (compile scope) and target/test-aars
   (test scope): its classes.jar and libs/*.jar into target/classes or target/test-classes, its res/ and assets/
   kept for aapt.
2. Runs Debian's aapt on src/main/res and the AARs' res/: R.java for the app, for smartLib and for each library
   package into target/generated-sources/r (javadoc stripped), and the resource APK that Robolectric reads.
3. Writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, 'target')
framework = '/usr/share/android-framework-res/framework-res.apk'


def unpack(aar_dir, classes_dir, skip=()):
    res_dirs, assets, packages = [], [], []
    if not os.path.isdir(aar_dir):
        return res_dirs, assets, packages
    for name in sorted(os.listdir(aar_dir)):
        if not name.endswith('.aar') or name in skip:
            continue
        out = os.path.join(target, 'aar', name[:-4])
        if not os.path.isdir(out):
            with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
                z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libs = os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if not member.endswith('/') and not member.startswith('META-INF/'):
                            z.extract(member, classes_dir)
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        if os.path.isdir(os.path.join(out, 'assets')):
            assets.append(os.path.join(out, 'assets'))
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    return res_dirs, assets, packages


def main():
    classes = os.path.join(target, 'classes')
    test_classes = os.path.join(target, 'test-classes')
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    res_dirs, assets, packages = unpack(os.path.join(target, 'aars'), classes)
    unpack(os.path.join(target, 'test-aars'), test_classes, os.listdir(os.path.join(target, 'aars')))

    merged_assets = os.path.join(target, 'merged-assets')
    shutil.rmtree(merged_assets, ignore_errors=True)
    os.makedirs(merged_assets)
    for a in assets + [os.path.join(base, 'src/main/assets')]:
        if os.path.isdir(a):
            shutil.copytree(a, merged_assets, dirs_exist_ok=True)

    r_dir = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', framework]
    for r in [os.path.join(base, 'src/main/res')] + res_dirs:
        if os.path.isdir(r):
            cmd += ['-S', r]
    cmd += ['-m', '-J', r_dir, '--extra-packages', ':'.join(packages + ['com.obrorix.smartLib']),
            '-A', merged_assets, '-F', apk]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(r_dir):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            open(path, 'w', encoding='utf-8').write(re.sub(r'/\*\*.*?\*/', '', text, flags=re.S))

    config = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
                f'android_merged_assets={merged_assets}\nandroid_custom_package=com.obrorix.loyaltyoperator\n')


if __name__ == '__main__':
    main()

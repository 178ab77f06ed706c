#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (see pom.xml).

1. Unzips each AAR's classes.jar and libs/*.jar into target/classes (main) or target/test-classes (test).
2. Stages each main AAR's res/ with the rewrites Debian's aapt2 needs, then runs aapt2 over src/main/res and
   them: it writes net.britefen.reader.R and target/android/resources.ap_ (read by Robolectric).
3. Writes one R class per library package from its AAR's R.txt, with the ids of the merged table.
4. Copies src/main/java to target/staged/java, less the files named in build/excluded.txt, and stubs/java.
5. Builds the native stand-ins of stubs/native (gcc) and writes Robolectric's test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
AND = os.path.join(T, 'android')
STAGED = os.path.join(T, 'staged', 'java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(kind, dest):
    src = os.path.join(T, 'aar', kind)
    os.makedirs(dest, exist_ok=True)
    for aar in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        stamp = os.path.join(AND, 'unpacked-km', kind, aar)
        if os.path.exists(stamp):
            continue
        with zipfile.ZipFile(os.path.join(src, aar)) as z:
            for n in z.namelist():
                if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                    with zipfile.ZipFile(z.open(n)) as inner:
                        for m in inner.namelist():
                            if m.endswith('/') or m.startswith('META-INF/') and not m.startswith('META-INF/services') \
                                    and not m.endswith('.kotlin_module'):
                                continue
                            out = os.path.join(dest, m)
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, 'wb') as f:
                                f.write(inner.read(m))
        os.makedirs(os.path.dirname(stamp), exist_ok=True)
        open(stamp, 'w').close()


def stage_aar_res():
    """Returns [(package, staged res dir or None, R.txt text)] for the main AARs."""
    src = os.path.join(T, 'aar', 'main')
    out = []
    for aar in sorted(os.listdir(src)):
        with zipfile.ZipFile(os.path.join(src, aar)) as z:
            names = z.namelist()
            if 'AndroidManifest.xml' not in names:
                continue
            pkg = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            rtxt = z.read('R.txt').decode() if 'R.txt' in names else ''
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            d = None
            if res:
                d = os.path.join(AND, 'aarres', aar[:-4])
                shutil.rmtree(d, ignore_errors=True)
                for n in res:
                    data = z.read(n)
                    if n.endswith('.xml'):
                        t = data.decode('utf-8')
                        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                        t = t.replace('android:lStar', 'lStar')
                        data = t.encode('utf-8')
                    p = os.path.join(d, n[4:])
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    with open(p, 'wb') as f:
                        f.write(data)
                # lStar is an attr of API 31, missing from the framework-res aapt reads: make it local
                if any('lStar' in open(os.path.join(r, f), errors='ignore').read()
                       for r, _, fs in os.walk(d) for f in fs if f.endswith('.xml')):
                    os.makedirs(os.path.join(d, 'values'), exist_ok=True)
                    with open(os.path.join(d, 'values', 'zz_lstar.xml'), 'w') as f:
                        f.write('<resources><attr name="lStar" format="float"/></resources>\n')
            out.append((pkg, d, rtxt))
    return out


def manifest_for_robolectric():
    m = open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')).read()
    # the test AARs' activity that createComposeRule launches
    m = m.replace('</application>',
                  '    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n'
                  '    </application>')
    d = os.path.join(AND, 'manifest')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'AndroidManifest.xml'), 'w') as f:
        f.write(m)
    return os.path.join(d, 'AndroidManifest.xml')


def run_aapt(manifest, libs):
    """aapt2, since the pinned type ids (res/values/public.xml) do not put attr first, which aapt1 requires."""
    gen = os.path.join(AND, 'r')
    shutil.rmtree(gen, ignore_errors=True)
    flat = os.path.join(AND, 'flat')
    os.makedirs(flat, exist_ok=True)
    overlays = []
    for _, d, _ in libs:
        if d:
            z = os.path.join(flat, os.path.basename(d) + '.zip')
            if not os.path.exists(z):
                check(['aapt2', 'compile', '--dir', d, '-o', z])
            overlays += ['-R', z]
    app = os.path.join(flat, 'app.zip')
    check(['aapt2', 'compile', '--dir', os.path.join(ROOT, 'src', 'main', 'res'), '-o', app])
    cmd = ['aapt2', 'link', '--auto-add-overlay', '--manifest', manifest, '-I', FRAMEWORK, '--java', gen,
           '-o', os.path.join(AND, 'resources.ap_'), '--output-text-symbols', os.path.join(AND, 'R.txt')] + overlays + ['-R', app]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    check(cmd)
    return gen


def check(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(cmd[0] + ' ' + cmd[1] + ' failed')


def write_library_rs(libs):
    table = {}
    for line in open(os.path.join(AND, 'R.txt')):
        parts = line.split(' ', 3)
        table[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    by_pkg = {}
    for pkg, _, rtxt in libs:
        if pkg == 'net.britefen.reader':
            continue
        for line in rtxt.splitlines():
            parts = line.split(' ', 3)
            if len(parts) == 4 and (parts[1], parts[2]) in table:
                by_pkg.setdefault(pkg, {})[(parts[1], parts[2])] = table[(parts[1], parts[2])]
    for pkg, entries in by_pkg.items():
        types = {}
        for (typ, name), (jtype, value) in sorted(entries.items()):
            types.setdefault(typ, []).append(
                f'    public static final {jtype} {name} = {value};' if jtype == 'int'
                else f'    public static final {jtype} {name} = {value};')
        body = ''.join(f'  public static final class {t} {{\n' + '\n'.join(v) + '\n  }\n' for t, v in types.items())
        p = os.path.join(STAGED, *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(p), exist_ok=True)
        with open(p, 'w') as f:
            f.write(f'package {pkg};\n\npublic final class R {{\n{body}}}\n')


def build_native():
    """Builds the stand-ins for the app's native libraries (stubs/native/NAME.c -> target/native/libNAME.so)."""
    src = os.path.join(ROOT, 'stubs', 'native')
    if not os.path.isdir(src):
        return
    out = os.path.join(T, 'native')
    os.makedirs(out, exist_ok=True)
    jdk = os.path.dirname(os.path.dirname(os.path.realpath(shutil.which('javac'))))
    inc = os.path.join(jdk, 'include')
    for f in sorted(os.listdir(src)):
        if f.endswith('.c'):
            check(['gcc', '-shared', '-fPIC', '-O2', '-I', inc, '-I', os.path.join(inc, 'linux'),
                   '-o', os.path.join(out, 'lib' + f[:-2] + '.so'), os.path.join(src, f)])


def stage_sources(gen):
    shutil.rmtree(os.path.join(T, 'staged'), ignore_errors=True)
    excluded = set()
    for line in open(os.path.join(ROOT, 'build', 'excluded.txt')):
        line = line.split('#')[0].strip()
        if line:
            excluded.add(line)
    src = os.path.join(ROOT, 'src', 'main', 'java')
    for r, _, fs in os.walk(src):
        for f in fs:
            rel = os.path.relpath(os.path.join(r, f), src)
            if rel in excluded:
                continue
            out = os.path.join(STAGED, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            shutil.copy2(os.path.join(r, f), out)
    stubs = os.path.join(ROOT, 'stubs', 'java')
    if os.path.isdir(stubs):
        shutil.copytree(stubs, STAGED, dirs_exist_ok=True)
    shutil.copytree(gen, STAGED, dirs_exist_ok=True)


def main():
    os.makedirs(AND, exist_ok=True)
    unpack_classes('main', os.path.join(T, 'classes'))
    unpack_classes('test', os.path.join(T, 'test-classes'))
    libs = stage_aar_res()
    manifest = manifest_for_robolectric()
    gen = run_aapt(manifest, libs)
    stage_sources(gen)
    write_library_rs(libs)
    build_native()
    cfg = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={os.path.join(AND, "resources.ap_")}\n'
                f'android_custom_package=net.britefen.reader\n'
                f'android_merged_manifest={manifest}\n')


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Build step of pom.xml (generate-sources). Maven puts no AAR on a class path and Debian's aapt v1
rejects some newer library resources, so this unpacks the AARs Maven resolved, rewrites what aapt
rejects in the unpacked copies, links all resources into target/resources.ap_ for Robolectric,
checks the committed R classes against the table and writes every other library's R class.
Arguments: the android-all jar."""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

T = 'target'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = {'com.caltato.push': 'src/main/java/com/caltato/push/R.java',
               'androidx.cardview': 'src/main/java/androidx/cardview/R.java'}
android_all = sys.argv[1]


def aars(name):
    return [p for p in open(f'{T}/{name}').read().strip().split(os.pathsep) if p.endswith('.aar')]


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(text)


def run(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(' '.join(cmd[:3]) + ' failed:\n' + r.stdout + r.stderr)
    return r.stdout


# Unpack each AAR; its classes go to the main or the test class output.
main = aars('main.classpath')
libs = []
for aar in dict.fromkeys(main + aars('test.classpath')):
    d = f'{T}/aar/' + os.path.basename(aar)[:-4]
    shutil.rmtree(d, ignore_errors=True)
    zipfile.ZipFile(aar).extractall(d)
    for jar in glob.glob(f'{d}/classes.jar') + glob.glob(f'{d}/libs/*.jar'):
        zipfile.ZipFile(jar).extractall(f'{T}/classes' if aar in main else f'{T}/test-classes')
    package = re.search(r'package="([^"]+)"', open(f'{d}/AndroidManifest.xml').read()).group(1)
    libs.append((package, d))
res_dirs = ['src/main/res'] + [f'{d}/res' for _, d in libs if os.path.isdir(f'{d}/res')]
files = [f for r in res_dirs for f in glob.glob(f'{r}/*/*.xml')]
texts = {f: open(f, encoding='utf-8').read() for f in files}
original = dict(texts)

# aapt v1 knows no <macro>: inline each @macro/ reference.
macros = {}
for f, t in texts.items():
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', t):
        macros[name] = value
    texts[f] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
for f, t in texts.items():
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'<id( name="[^"]+")\s*/>', r'<item type="id"\1/>', t)
    t = re.sub(r'<dimen( name="[^"]+")>([^<]*%)</dimen>', r'<item type="dimen" format="fraction"\1>\2</item>', t)
    t = re.sub(r'<attr (format="[^"]*" )?(name="android:[^"]+")\s*(format="[^"]*")?', r'<attr \2', t)
    texts[f] = t
    if t != original[f] and not f.startswith('src/'):
        write(f, t)

# Ids referenced with @id/ before any @+id/ declares them are declared up front.
ids = sorted({i for t in texts.values() for i in re.findall(r'@\+?id/([\w.]+)', t)})
write(f'{T}/res-ids/values/ids.xml', '<resources>\n' + ''.join(
    f'<item type="id" name="{i}"/>\n' for i in ids) + '</resources>\n')

# Framework symbols newer than framework-res.apk (API 29) get a second -I apk with their real ids,
# read from android-all's android.R classes.
known = set(re.findall(r'android:(\w+/\w+):', run(['aapt', 'dump', 'resources', FRAMEWORK])))
used = set()
for t in texts.values():
    used |= {'attr/' + a for a in re.findall(r'\bandroid:(\w+)="', t)}
    used |= {'attr/' + a for a in re.findall(r'name="android:(\w+)"', t)}
    used |= {'attr/' + a for a in re.findall(r'\?android:(?:attr/)?(\w+)', t)}
    used |= {f'{k}/{n}' for k, n in re.findall(r'@android:(\w+)/(\w+)', t)}
newer = sorted(used - known)
fields = {}
for kind in {s.split('/')[0] for s in newer}:
    out = run(['javap', '-constants', '-cp', android_all, f'android.R${kind}'])
    fields.update({f'{kind}/{n}': int(v) for n, v in re.findall(r'int (\w+) = (-?\d+);', out)})
newer = [s for s in newer if s in fields]
defs = {'attr': '<attr name="{}" format="float"/>', 'color': '<color name="{}">#ff808080</color>'}
write(f'{T}/framework-extra/res/values/public.xml', '<resources>\n' + ''.join(
    defs[s.split('/')[0]].format(s.split('/')[1]) + '\n' +
    '<public type="{}" name="{}" id="0x{:08x}"/>\n'.format(*s.split('/'), fields[s]) for s in newer)
    + '</resources>\n')
write(f'{T}/framework-extra/AndroidManifest.xml', '<manifest package="android"/>\n')
run(['aapt', 'package', '-f', '-x', '-M', f'{T}/framework-extra/AndroidManifest.xml',
     '-S', f'{T}/framework-extra/res', '-F', f'{T}/framework-extra.apk'])

# Link every resource into the apk Robolectric loads; the app's res takes precedence.
cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
       '-M', 'src/main/AndroidManifest.xml', '-I', f'{T}/framework-extra.apk', '-I', FRAMEWORK,
       '-F', f'{T}/resources.ap_', '--output-text-symbols', T, '-J', f'{T}/aapt-r']
os.makedirs(f'{T}/aapt-r', exist_ok=True)
for r in res_dirs[:1] + [f'{T}/res-ids'] + res_dirs[1:]:
    cmd += ['-S', r]
run(cmd)
table = {}
for line in open(f'{T}/R.txt'):
    kind, typ, name, value = line.rstrip('\n').split(' ', 3)
    table[(typ, name)] = (kind, value)

# The committed R classes must hold in the table.
for package, path in COMMITTED_R.items():
    typ = None
    for line in open(path):
        m = re.search(r'class (\w+) \{', line)
        typ = m.group(1) if m else typ
        m = re.search(r'int (\w+) = (0x[0-9a-f]+|\d+);', line)
        if m and typ != 'styleable' and int(table[(typ, m.group(1))][1], 16) != int(m.group(2), 0):
            sys.exit(f'{path}: {typ}.{m.group(1)} is {m.group(2)}, the table has {table[(typ, m.group(1))][1]}')

# Every other library gets an R class with the table's ids.
symbols = {}
for package, d in libs:
    if package not in COMMITTED_R and os.path.exists(f'{d}/R.txt'):
        symbols.setdefault(package, set()).update(
            tuple(line.split(' ')[1:3]) for line in open(f'{d}/R.txt') if line.strip())
for package, names in symbols.items():
    classes = {}
    for typ, name in sorted(names & table.keys()):
        kind, value = table[(typ, name)]
        classes.setdefault(typ, []).append(f'    public static {kind} {name} = {value};\n'.replace('{ ', '{').replace(' }', '}'))
    write(f'{T}/generated-sources/r/{package.replace(".", "/")}/R.java',
          f'package {package};\n\npublic final class R {{\n' + ''.join(
              f'  public static final class {typ} {{\n' + ''.join(lines) + '  }\n'
              for typ, lines in classes.items()) + '}\n')

# Robolectric finds the binary resources through this file on the test class path.
root = os.getcwd()
os.makedirs(f'{T}/assets', exist_ok=True)
write(f'{T}/test-classes/com/android/tools/test_config.properties',
      f'android_resource_apk={root}/{T}/resources.ap_\n'
      f'android_merged_manifest={root}/src/main/AndroidManifest.xml\n'
      f'android_merged_assets={root}/{T}/assets\n'
      'android_custom_package=com.caltato.push\n')

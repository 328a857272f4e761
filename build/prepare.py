#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Maven resolves the AARs but cannot unpack them. This step, for every AAR that
maven-dependency-plugin listed in target/aars.txt:
- unzips its classes.jar (and libs/*.jar) into target/classes, so javac and the tests see them
  (patternlock's android.support names are rewritten to their androidx twins on the way);
- copies its res/ into target/aar-res, rewritten so that Debian's aapt v1 reads it;
then runs aapt over src/main/res and those folders to make R (for the app and every library package
whose classes use their own R) and the resource apk, and writes Robolectric's test_config.properties.
"""
import os, re, shutil, struct, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
CLASSES = os.path.join(TARGET, 'classes')
AAR_RES = os.path.join(TARGET, 'aar-res')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src', 'main', 'res')
APK = os.path.join(TARGET, 'resources.ap_')
LSTAR = 0x01010647  # android:attr/lStar (API 31), absent from Debian's API-29 framework-res

# patternlock 2.1.2 still uses the support library; no jetifier is served
SUPPORT_TO_ANDROIDX = [
    ('android/support/v4/view/accessibility/', 'androidx/core/view/accessibility/'),
    ('android/support/v4/view/animation/', 'androidx/interpolator/view/animation/'),
    ('android/support/v4/widget/ExploreByTouchHelper', 'androidx/customview/widget/ExploreByTouchHelper'),
    ('android/support/v4/view/', 'androidx/core/view/'),
    ('android/support/v7/app/', 'androidx/appcompat/app/'),
]


def remap_class(data):
    """Rewrites the UTF-8 constants of a class file, leaving the rest as it is."""
    out = bytearray(data[:10])
    count = struct.unpack('>H', data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in SUPPORT_TO_ANDROIDX:
                text = text.replace(old.encode(), new.encode())
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
            if tag in (5, 6):
                i += 1
        i += 1
    out += data[pos:]
    return bytes(out)


def unpack_jar(jar_bytes, remap, r_ref):
    """Unpacks a jar into target/classes; tells whether its classes use the R class named r_ref."""
    import io
    uses_r = False
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for entry in jar.infolist():
            if entry.is_dir() or entry.filename.startswith('META-INF/'):
                continue
            data = jar.read(entry)
            uses_r = uses_r or r_ref in data
            if remap and entry.filename.endswith('.class'):
                data = remap_class(data)
            dest = os.path.join(CLASSES, entry.filename)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(data)
    return uses_r


def framework_names():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+):', dump))


def fix_values(text, known):
    # <id name=".."/> is read by aapt v1 only as an item of type id
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>[^<]*</id>', r'<item type="id" name="\1"/>', text)
    # framework attributes re-declared with a format, and those newer than framework-res
    def framework_attr(m):
        name = re.search(r'name="android:(\w+)"', m.group(0))
        if not name:
            return m.group(0)
        if 'attr/' + name.group(1) not in known:
            return ''
        return re.sub(r'\s+format="[^"]*"', '', m.group(0))
    text = re.sub(r'<attr\s[^>]*/>', framework_attr, text)
    def known_item(m):
        return m.group(0) if 'attr/' + m.group(1) in known else ''
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*>[^<]*</item>', known_item, text)
    text = re.sub(r'<item\s+name="android:(\w+)"[^>]*/>', known_item, text)
    # percentages as dimens
    text = re.sub(r'<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def inline_macros(res_dir):
    macros = {}
    for root, _, files in os.walk(res_dir):
        for name in files:
            path = os.path.join(root, name)
            if not path.endswith('.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            for m in re.finditer(r'<macro\s+name="([^"]+)"\s*>([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
            new = re.sub(r'\s*<macro\s+name="[^"]+"\s*>[^<]*</macro>', '', text)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)
    if not macros:
        return
    def resolve(value):
        while value.startswith('@macro/'):
            value = macros[value[len('@macro/'):]]
        return value
    for root, _, files in os.walk(res_dir):
        for name in files:
            path = os.path.join(root, name)
            text = open(path, encoding='utf-8').read()
            if '@macro/' in text:
                text = re.sub(r'@macro/(\w+)', lambda m: resolve(m.group(0)), text)
                open(path, 'w', encoding='utf-8').write(text)


def drop_unknown_framework_refs(text, known):
    """Drops attributes and items naming framework resources that framework-res lacks."""
    def attr_ok(m):
        return m.group(0) if 'attr/' + m.group(1) in known else ''
    text = re.sub(r'\s+android:(\w+)="[^"]*"', attr_ok, text)
    for m in list(re.finditer(r'[@?]android:(\w+)/(\w+)', text)):
        if m.group(1) + '/' + m.group(2) not in known:
            # drop the whole element that holds the reference
            start = text.rfind('<', 0, m.start())
            end = text.find('>', m.end())
            element = text[start:end + 1]
            if element.startswith('<item') and not element.endswith('/>'):
                end = text.find('</item>', m.end()) + len('</item>') - 1
            text = text[:start] + text[end + 1:]
            return drop_unknown_framework_refs(text, known)
    return text


def copy_res(src, dest, known):
    for qualified in os.listdir(src):
        level = re.search(r'-v(\d+)$', qualified)
        if level and int(level.group(1)) >= 30:
            continue
        out_dir = os.path.join(dest, qualified)
        os.makedirs(out_dir, exist_ok=True)
        for name in os.listdir(os.path.join(src, qualified)):
            path = os.path.join(src, qualified, name)
            target = os.path.join(out_dir, name)
            if not name.endswith('.xml'):
                shutil.copyfile(path, target)
                continue
            text = open(path, encoding='utf-8').read()
            if qualified.startswith('values'):
                text = fix_values(text, known)
            else:
                text = text.replace('"@id/', '"@+id/')
            text = drop_unknown_framework_refs(text, known)
            open(target, 'w', encoding='utf-8').write(text)


def add_lstar(r_java):
    """aapt dropped android:lStar from ColorStateListItem; put it back in its sorted place."""
    text = open(r_java, encoding='utf-8').read()
    m = re.search(r'(public static final int\[\] ColorStateListItem = \{)([^}]*)\}', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        return
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    index = len([i for i in ids if i < LSTAR])
    ids.insert(index, LSTAR)
    text = text[:m.start()] + m.group(1) + '\n            ' + ', '.join('0x%08x' % i for i in ids) + '\n        }' + text[m.end():]
    def shift(f):
        value = int(f.group(2))
        return f.group(1) + str(value + 1 if value >= index else value) + ';'
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+\s*=\s*)(\d+);', shift, text)
    text = text.replace('public static final int[] ColorStateListItem =',
                        'public static final int ColorStateListItem_android_lStar=%d;\n        public static final int[] ColorStateListItem =' % index)
    open(r_java, 'w', encoding='utf-8').write(text)


def main():
    aars = [p for p in open(os.path.join(TARGET, 'aars.txt')).read().strip().split(os.pathsep) if p]
    stamp = os.path.join(TARGET, 'aars.stamp')
    fresh = not (os.path.exists(stamp) and open(stamp).read() == '\n'.join(aars)) or not os.path.isdir(AAR_RES)
    known = framework_names()
    packages_file = os.path.join(TARGET, 'aar-packages.txt')
    packages = [] if fresh else open(packages_file).read().split()
    res_dirs = []
    if fresh:
        shutil.rmtree(AAR_RES, ignore_errors=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode('utf-8')).group(1)
            jars = [n for n in names if n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar'))]
            uses_r = False
            if fresh:
                for jar in jars:
                    uses_r = unpack_jar(z.read(jar), 'patternlock' in aar, (package.replace('.', '/') + '/R$').encode()) or uses_r
            res = os.path.join(AAR_RES, name)
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                if fresh:
                    z.extractall(os.path.join(TARGET, 'aar-tmp', name), [n for n in names if n.startswith('res/')])
                    copy_res(os.path.join(TARGET, 'aar-tmp', name, 'res'), res, known)
                    inline_macros(res)
                res_dirs.append(res)
        if uses_r and package not in packages:
            packages.append(package)
    shutil.rmtree(os.path.join(TARGET, 'aar-tmp'), ignore_errors=True)
    open(packages_file, 'w').write('\n'.join(packages))
    open(stamp, 'w').write('\n'.join(aars))

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-J', GEN, '-F', APK, '-S', APP_RES]
    for res in res_dirs:
        cmd += ['-S', res]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    for root, _, files in os.walk(GEN):
        for name in files:
            if name == 'R.java':
                add_lstar(os.path.join(root, name))

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.syvavan.applockandvault\n'
                % (MANIFEST, APK))


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Android build step for a Maven project (no Gradle, no SDK).

Reads android-deps.txt (one g:a:v per line; 'exclude g:a' or 'exclude g:*' lines),
resolves the AAR/JAR graph like Gradle does (highest version wins, '[x]' ranges = x,
<type> ignored), downloads POMs and files with Maven, then writes build/android/:
  deps.jar       all classes of the graph (AAR classes.jar + libs/*.jar + plain jars)
                 + R classes (app + every AAR package) + com/android/tools/test_config.properties
  resources.ap_  app + AAR resources compiled by aapt against framework-res.apk
The pom puts deps.jar on the class path as one system-scoped dependency.
"""
import os, re, shutil, subprocess, sys, tempfile, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, 'build', 'android')
M2 = os.path.expanduser(os.environ.get('M2_REPO', '~/.m2/repository'))  # Maven's local repository
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')


def path(g, a, v, ext):
    return os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.{ext}')


MISSING = set()


def mvn_fetch(items, required=True):
    """items: (g, a, v, ext) tuples; download them (no transitive deps) with one Maven run.
    Ones the registry lacks go to MISSING (an error if required)."""
    items = [i for i in items if not os.path.exists(path(*i)) and i not in MISSING]
    while items:
        deps = ''.join(
            f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<type>{e}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
            f'</exclusion></exclusions></dependency>' for g, a, v, e in items)
        d = tempfile.mkdtemp()
        with open(os.path.join(d, 'pom.xml'), 'w') as f:
            f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                    '<groupId>x</groupId><artifactId>fetch</artifactId><version>1</version>'
                    f'<dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-B', '-q', '-Dmaven.repo.local=' + M2, '-f', os.path.join(d, 'pom.xml'),
                            'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve'],
                           stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
        shutil.rmtree(d)
        if r.returncode == 0:
            return
        gone = {(g, a, v, e) for g, a, e, v in re.findall(
            r'([\w.\-]+):([\w.\-]+):(\w+):([\w.\-]+) (?:was not found|\(absent\))', r.stdout)}
        gone &= set(items)
        if not gone or required:
            sys.exit('maven fetch failed:\n' + r.stdout[-3000:])
        MISSING.update(gone)
        items = [i for i in items if i not in gone]


def vkey(v):
    out = []
    for p in re.split(r'[.\-]', v):
        if p.isdigit():
            out.append((2, int(p), ''))
        else:  # alpha < beta < rc < release
            out.append((1, 0, p))
    return out + [(1.5, 0, '')]  # a release sorts above its own pre-releases


def norm(v):
    v = v.strip()
    if v[:1] in '[(':
        lo, _, hi = v[1:-1].partition(',')
        v = lo.strip() or hi.strip()
    return v


class Pom:
    def __init__(self, g, a, v):
        t = ET.parse(path(g, a, v, 'pom')).getroot()
        ns = {'m': t.tag[1:].split('}')[0]} if t.tag.startswith('{') else None
        q = (lambda s: '/'.join('m:' + x for x in s.split('/'))) if ns else (lambda s: s)
        self.find = lambda e, s: e.find(q(s), ns)
        self.findall = lambda e, s: e.findall(q(s), ns)
        self.props = {'project.version': v, 'version': v, 'project.groupId': g, 'pom.version': v}
        self.mgmt = {}
        par = self.find(t, 'parent')
        if par is not None:
            pg, pa, pv = (self.find(par, x).text.strip() for x in ('groupId', 'artifactId', 'version'))
            mvn_fetch([(pg, pa, pv, 'pom')])
            pp = Pom(pg, pa, pv)
            self.props = {**pp.props, **self.props, 'project.parent.version': pv}
            self.mgmt.update(pp.mgmt)
        pr = self.find(t, 'properties')
        for e in (pr if pr is not None else []):
            self.props[e.tag.split('}')[-1]] = (e.text or '').strip()
        self.packaging = self.text(t, 'packaging') or 'jar'
        # Gradle writes its version constraints as the POM's own dependencyManagement
        self.constraints = []
        for d in self.findall(t, 'dependencyManagement/dependencies/dependency'):
            dga, dv = (self.text(d, 'groupId'), self.text(d, 'artifactId')), self.text(d, 'version')
            if dv and self.text(d, 'scope') == 'import':  # a BOM: its entries are constraints too
                mvn_fetch([(*dga, dv, 'pom')])
                self.constraints += Pom(*dga, dv).constraints
            elif dv:
                self.mgmt[dga] = dv
                self.constraints.append((*dga, norm(dv)))
        self.deps = []
        for d in self.findall(t, 'dependencies/dependency'):
            if self.text(d, 'scope') in ('test', 'provided', 'system') or self.text(d, 'optional') == 'true':
                continue
            dg, da = self.text(d, 'groupId'), self.text(d, 'artifactId')
            dv = self.text(d, 'version') or self.mgmt.get((dg, da))
            if not dv:
                print(f'warning: {g}:{a}:{v}: no version for {dg}:{da}, skipped')
                continue
            ex = {(self.text(x, 'groupId'), self.text(x, 'artifactId'))
                  for x in self.findall(d, 'exclusions/exclusion')}
            self.deps.append((dg, da, norm(dv), ex))

    def text(self, e, s):
        x = self.find(e, s)
        if x is None or x.text is None:
            return None
        return re.sub(r'\$\{([^}]+)\}', lambda m: self.props.get(m.group(1), m.group(0)), x.text.strip())


def excluded(g, a, exset):
    return (g, a) in exset or (g, '*') in exset or ('*', '*') in exset


def resolve(roots, excludes):
    chosen = {(g, a): v for g, a, v in roots}
    poms = {}
    while True:
        need = {(g, a, v, 'pom') for (g, a), v in chosen.items() if (g, a, v) not in poms}
        mvn_fetch(sorted(need), required=False)
        for g, a, v, e in need:
            if (g, a, v, e) not in MISSING:
                poms[(g, a, v)] = Pom(g, a, v)
        # walk the graph from the roots with the current versions; raise versions as requested
        changed, seen, stack, floors = False, set(), [((g, a), frozenset()) for g, a, _ in roots], []
        while stack:
            ga, ex = stack.pop()
            if ga in seen:
                continue
            seen.add(ga)
            pom = poms.get((*ga, chosen[ga]))
            if pom is None:
                if (*ga, chosen[ga], 'pom') not in MISSING:
                    changed = True
                continue
            for dg, da, dv, dex in pom.deps:
                if excluded(dg, da, excludes) or excluded(dg, da, ex):
                    continue
                if (dg, da) not in chosen or vkey(dv) > vkey(chosen[(dg, da)]):
                    chosen[(dg, da)] = dv
                    changed = True
                stack.append(((dg, da), ex | dex))
            floors += pom.constraints
        for cg, ca, cv in floors:  # a constraint raises the version of a module in the graph
            if (cg, ca) in seen and vkey(cv) > vkey(chosen[(cg, ca)]):
                chosen[(cg, ca)] = cv
                changed = True
        if not changed:
            lost = [f'{g}:{a}:{chosen[(g, a)]}' for g, a in seen if (g, a, chosen[(g, a)]) not in poms]
            if lost:
                sys.exit('not in the registry: ' + ' '.join(sorted(lost)))
            return {ga: chosen[ga] for ga in seen}, poms


FRAMEWORK_ATTRS = None


def aapt1_compat(res):
    """AAR resources are written for aapt2 and a newer framework; rewrite what the old aapt (v1)
    with framework-res 29 rejects: <id name=.../> tags and android: attributes newer than API 29."""
    global FRAMEWORK_ATTRS
    if FRAMEWORK_ATTRS is None:
        dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], stdout=subprocess.PIPE,
                              stderr=subprocess.DEVNULL, text=True).stdout
        FRAMEWORK_ATTRS = set(re.findall(r'android:attr/(\w+)', dump))
    unknown = lambda m: m.group(0) if m.group(1) in FRAMEWORK_ATTRS else ''
    for d in os.listdir(res):
        if not d.startswith('values'):
            continue
        for fn in os.listdir(os.path.join(res, d)):
            p = os.path.join(res, d, fn)
            s = open(p, encoding='utf-8').read()
            s2 = re.sub(r'<id name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', s)
            s2 = re.sub(r'<attr name="android:(\w+)"\s*/>', unknown, s2)
            s2 = re.sub(r'<item name="android:(\w+)">[^<]*</item>', unknown, s2)
            if s2 != s:
                open(p, 'w', encoding='utf-8').write(s2)


def main():
    roots, excludes = [], set()
    for line in open(os.path.join(ROOT, 'android-deps.txt')):
        line = line.split('#')[0].strip()
        if line.startswith('exclude '):
            excludes.add(tuple(line.split()[1].split(':')))
        elif line:
            roots.append(tuple(line.split(':')))
    graph, poms = resolve(roots, excludes)

    files = []
    for (g, a), v in sorted(graph.items()):
        pom = poms[(g, a, v)]
        if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _, _ in pom.deps):
            continue  # Kotlin-multiplatform root module: its classes are in the -android/-jvm module
        if pom.packaging == 'pom':
            continue
        files.append((g, a, v, 'aar' if pom.packaging == 'aar' else 'jar'))
    mvn_fetch(files)

    shutil.rmtree(OUT, ignore_errors=True)
    os.makedirs(OUT)
    jars, res_dirs, packages = [], [], []
    for g, a, v, ext in files:
        f = path(g, a, v, ext)
        print(f'  {g}:{a}:{v} ({ext})')
        if ext == 'jar':
            jars.append(f)
            continue
        x = os.path.join(OUT, 'aar', f'{g}.{a}')
        with zipfile.ZipFile(f) as z:
            z.extractall(x)
        jars += [os.path.join(x, 'classes.jar')] if os.path.exists(os.path.join(x, 'classes.jar')) else []
        libs = os.path.join(x, 'libs')
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs))] if os.path.isdir(libs) else []
        pkg = ET.parse(os.path.join(x, 'AndroidManifest.xml')).getroot().get('package')
        if pkg and pkg not in packages:
            packages.append(pkg)
        if os.path.isdir(os.path.join(x, 'res')) and os.listdir(os.path.join(x, 'res')):
            res_dirs.append(os.path.join(x, 'res'))
            aapt1_compat(os.path.join(x, 'res'))

    # resources: app first (highest priority), then libraries; R.java for the app and every AAR package
    gen, ap = os.path.join(OUT, 'gen'), os.path.join(OUT, 'resources.ap_')
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', APP_MANIFEST, '-I', FRAMEWORK,
           '-J', gen, '-F', ap, '-S', APP_RES]
    for r in res_dirs:
        cmd += ['-S', r]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)
    rcls = os.path.join(OUT, 'rclasses')
    srcs = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    subprocess.run(['javac', '-nowarn', '-Xlint:-options', '--release', '8', '-d', rcls] + srcs, check=True)
    cfg = os.path.join(rcls, 'com/android/tools/test_config.properties')
    os.makedirs(os.path.dirname(cfg))
    with open(cfg, 'w') as f:
        f.write(f'android_merged_manifest={APP_MANIFEST}\nandroid_resource_apk={ap}\n')

    # one jar with everything; META-INF/services files are concatenated
    seen, services = set(), {}
    with zipfile.ZipFile(os.path.join(OUT, 'deps.jar'), 'w', zipfile.ZIP_DEFLATED) as out:
        for d, _, fs in os.walk(rcls):
            for fn in fs:
                p = os.path.join(d, fn)
                out.write(p, os.path.relpath(p, rcls))
                seen.add(os.path.relpath(p, rcls))
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    n = e.filename
                    if e.is_dir() or n.upper() == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class') \
                            or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n, re.I):
                        continue
                    if n.startswith('META-INF/services/'):
                        services.setdefault(n, []).extend(z.read(n).decode().split('\n'))
                    elif n not in seen:
                        seen.add(n)
                        out.writestr(n, z.read(n))
        for n, parts in services.items():
            out.writestr(n, '\n'.join(dict.fromkeys(x.strip() for x in parts if x.strip())) + '\n')
    print(f'{len(files)} artifacts, {len(packages)} R packages -> {OUT}/deps.jar, {ap}')


if __name__ == '__main__':
    main()

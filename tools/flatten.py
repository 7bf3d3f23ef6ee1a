#!/usr/bin/env python3
"""Flatten an AndroidX dependency graph for Maven (Gradle-like: highest version wins).

Reads tools/roots.txt (lines: group:artifact:version[:scope], scope compile|test),
fetches POMs with Maven (batched, type pom), walks androidx/AAR POMs, applies
Gradle-style "highest version wins" (incl. the POMs' dependencyManagement constraints),
and writes tools/flat-deps.xml: every artifact as a direct dependency with the right
<type> (aar/jar) and an exclusion of *:* for traversed (androidx/aar) artifacts, so
Maven never walks the AndroidX POMs itself. Non-androidx jars (kotlin, coroutines,
guava, dagger...) are emitted without exclusions; Maven resolves their own trees.
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from functools import cmp_to_key
HERE = os.path.dirname(os.path.abspath(__file__))
M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'
SKIP = {('com.google.dagger', 'dagger-lint-aar'), ('org.jetbrains.kotlin', 'kotlin-stdlib'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk8'), ('org.jetbrains.kotlin', 'kotlin-stdlib-jdk7'),
        ('org.jetbrains.kotlin', 'kotlin-stdlib-common'), ('org.jetbrains.kotlin', 'kotlin-test-common'),
        ('org.jetbrains.kotlin', 'kotlin-test-annotations-common')}

def vkey(v):
    return [int(x) if x.isdigit() else x for x in re.split(r'[.\-]', v)]
def cmpv(a, b):
    for x, y in zip(vkey(a), vkey(b)):
        if x == y: continue
        if isinstance(x, int) and isinstance(y, int): return x - y
        if isinstance(x, int): return 1   # 1.0.0 > 1.0.0-alpha
        if isinstance(y, int): return -1
        return (x > y) - (x < y)
    return len(vkey(a)) - len(vkey(b))
def vmax(vs): return sorted(vs, key=cmp_to_key(cmpv))[-1]
def clean(v): return v.strip('[]()').split(',')[0].strip() if v else v

def pom_path(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    missing = set()
    while gavs:
        d = os.path.join(HERE, 'fetch'); os.makedirs(d, exist_ok=True)
        deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                       '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                       for g, a, v in gavs)
        open(os.path.join(d, 'pom.xml'), 'w').write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
            f'<artifactId>fetch</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
        r = subprocess.run(['mvn', '-q', '-B', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve'], capture_output=True, text=True)
        out = r.stdout + r.stderr
        if r.returncode == 0: break
        bad = set()
        for m in re.finditer(r'([\w.\-]+):([\w.\-]+):pom:([\w.\-]+)', out):
            if (m.group(1), m.group(2), m.group(3)) in gavs and not os.path.exists(pom_path(m.group(1), m.group(2), m.group(3))):
                bad.add((m.group(1), m.group(2), m.group(3)))
        if not bad:
            print(out[-2000:]); sys.exit(1)
        missing |= bad
        gavs = [x for x in gavs if x not in bad and not os.path.exists(pom_path(*x))]
    return missing

def parse(g, a, v):
    t = ET.parse(pom_path(g, a, v)).getroot()
    def txt(e, tag):
        x = e.find(NS + tag); return x.text.strip() if x is not None and x.text else None
    pack = txt(t, 'packaging') or 'jar'
    props = {'project.version': v, 'pom.version': v, 'version': v}
    pe = t.find(NS + 'properties')
    if pe is not None:
        for c in pe: props[c.tag.replace(NS, '')] = (c.text or '').strip()
    def interp(x):
        return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), x) if x else x
    deps = []
    for dep in t.findall(f'{NS}dependencies/{NS}dependency'):
        sc = txt(dep, 'scope') or 'compile'
        if sc in ('test', 'provided', 'system') or txt(dep, 'optional') == 'true': continue
        deps.append((txt(dep, 'groupId'), txt(dep, 'artifactId'), clean(interp(txt(dep, 'version'))), txt(dep, 'type') or 'jar'))
    cons = [(txt(d, 'groupId'), txt(d, 'artifactId'), clean(interp(txt(d, 'version'))))
            for d in t.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency')]
    return pack, deps, cons

def traverse(g, a):
    return g.startswith(('androidx.', 'org.jetbrains.kotlinx', 'com.squareup.okio', 'com.google.firebase', 'com.google.android.gms', 'io.coil-kt', 'com.google.accompanist')) or (g, a) == ('com.google.dagger', 'hilt-android')

def main():
    roots = []
    for line in open(os.path.join(HERE, 'roots.txt')):
        line = line.split('#')[0].strip()
        if not line: continue
        p = line.split(':'); roots.append((p[0], p[1], p[2], p[3] if len(p) > 3 else 'compile'))
    seen_versions = {}   # (g,a) -> set(versions)
    constraints = {}     # (g,a) -> set(versions)
    scope = {}           # (g,a) -> compile/test
    info = {}
    missing = set()
    # iterate to a fixed point
    changed = True
    while changed:
        changed = False
        for g, a, v, s in roots:
            seen_versions.setdefault((g, a), set()).add(v)
        # compute chosen versions
        chosen = {ga: vmax(vs | constraints.get(ga, set())) for ga, vs in seen_versions.items()}
        todo = [(g, a, chosen[(g, a)]) for (g, a) in chosen if traverse(g, a) and (g, a, chosen[(g, a)]) not in info]
        todo = [x for x in todo if x not in missing]
        if todo:
            missing |= fetch(todo)
            for gav in todo:
                if gav in missing: continue
                info[gav] = parse(*gav); changed = True
        # propagate scopes & versions
        newscope = {}
        def walk(ga, s, stack):
            if newscope.get(ga) == 'compile' or newscope.get(ga) == s: return
            newscope[ga] = 'compile' if s == 'compile' or newscope.get(ga) == 'compile' else s
            v = chosen.get(ga)
            gav = (ga[0], ga[1], v)
            if not traverse(*ga) or gav not in info: return
            pack, deps, cons = info[gav]
            for cg, ca, cv in cons:
                if cv and cv not in constraints.setdefault((cg, ca), set()):
                    constraints[(cg, ca)].add(cv)
            for dg, da, dv, dt in deps:
                if (dg, da) in SKIP: continue
                if dv and dv not in seen_versions.setdefault((dg, da), set()):
                    seen_versions[(dg, da)].add(dv); nonlocal_changed.append(1)
                if (dg, da) not in chosen: nonlocal_changed.append(1); continue
                walk((dg, da), newscope[ga], stack)
        nonlocal_changed = []
        for g, a, v, s in roots:
            walk((g, a), s, [])
        scope = newscope
        if nonlocal_changed: changed = True
        chosen = {ga: vmax(vs | constraints.get(ga, set())) for ga, vs in seen_versions.items()}
    # emit
    out = []
    for (g, a) in sorted(scope):
        v = chosen[(g, a)]
        gav = (g, a, v)
        excl = ''
        typ = 'jar'
        if traverse(g, a):
            if gav in missing:
                out.append(f'    <!-- MISSING POM: {g}:{a}:{v} -->'); continue
            pack, deps, cons = info[gav]
            if any(dg == g and da in (a + '-android', a + '-jvm', a + '-desktop') for dg, da, _, _ in deps):
                continue  # Kotlin-multiplatform root: only its -android/-jvm variant goes on the class path
            typ = 'aar' if pack == 'aar' else 'jar'
            excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
        sc = '' if scope[(g, a)] == 'compile' else f'<scope>{scope[(g, a)]}</scope>'
        t = '' if typ == 'jar' else f'<type>{typ}</type>'
        out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}{sc}{excl}</dependency>')
    open(os.path.join(HERE, 'flat-deps.xml'), 'w').write('\n'.join(out) + '\n')
    pomf = os.path.join(HERE, '..', 'pom.xml'); pom = open(pomf).read()
    a, b = '<!-- FLAT-DEPS-START', '    <!-- FLAT-DEPS-END -->'
    if a in pom:
        i = pom.index(a); i = pom.index('\n', i) + 1; j = pom.index(b)
        open(pomf, 'w').write(pom[:i] + '\n'.join(out) + '\n' + pom[j:])
        print('pom.xml updated')
    print(f'{len(out)} dependencies written to tools/flat-deps.xml; missing poms: {sorted(missing)}')

main()

#!/usr/bin/env python3
"""Prints the <dependency> list of pom.xml for the Android libraries: Maven cannot follow the
libraries' own POMs (AARs named as jars, exact ranges), so their whole tree is resolved here
once, highest version winning, and written out flat. Fetches missing POMs with mvn."""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
M2 = os.path.expanduser('~/.m2/repository')
MAIN = ['androidx.compose.ui:ui-android:1.7.5', 'androidx.compose.foundation:foundation-android:1.7.5',
        'androidx.compose.material3:material3-android:1.3.1', 'androidx.compose.runtime:runtime-saveable-android:1.7.5',
        'androidx.activity:activity-compose:1.9.3', 'androidx.lifecycle:lifecycle-viewmodel-compose-android:2.8.7',
        'androidx.work:work-runtime:2.9.1', 'androidx.camera:camera-core:1.4.2', 'androidx.camera:camera-camera2:1.4.2',
        'androidx.camera:camera-lifecycle:1.4.2', 'androidx.camera:camera-view:1.4.2',
        'androidx.exifinterface:exifinterface:1.3.7', 'androidx.core:core:1.13.1',
        'com.google.android.gms:play-services-location:21.3.0', 'com.squareup.okhttp3:okhttp:4.12.0',
        'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.8.1', 'org.jetbrains.kotlin:kotlin-stdlib:2.1.0']
TEST = ['androidx.compose.ui:ui-test-junit4-android:1.7.5', 'org.jetbrains.kotlinx:kotlinx-coroutines-test-jvm:1.8.1', 'androidx.compose.ui:ui-test-manifest:1.7.5',
        'androidx.test:monitor:1.8.0', 'androidx.test.espresso:espresso-idling-resource:3.7.0']
SKIP = {'org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-stdlib-jdk7',
        'org.jetbrains.kotlin:kotlin-stdlib-jdk8', 'org.jetbrains.kotlin:kotlin-test', 'junit:junit'}
N = '{http://maven.apache.org/POM/4.0.0}'

def key(v):
    return [(0, int(p), '') if p.isdigit() else (-1, 0, p) for p in re.split(r'[.\-]', v)] + [(0, -1, '')]

def path(g, a, v): return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(gavs):
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>'
                   '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
                   for g, a, v in gavs)
    os.makedirs('/tmp/flatten', exist_ok=True)
    open('/tmp/flatten/pom.xml', 'w').write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f'<artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', '/tmp/flatten/pom.xml', 'dependency:resolve', '-Dmdep.failOnMissing=false'],
                   stdout=sys.stderr)

def pom(g, a, v):
    r = ET.parse(path(g, a, v)).getroot()
    t = lambda e, n, d=None: (e.findtext(N + n) or d)
    deps = []
    for d in r.findall(f'{N}dependencies/{N}dependency'):
        if t(d, 'scope', 'compile') not in ('compile', 'runtime') or t(d, 'optional') == 'true': continue
        deps.append((t(d, 'groupId'), t(d, 'artifactId'), t(d, 'version').strip('[]').split(',')[0], t(d, 'type', 'jar')))
    return t(r, 'packaging', 'jar'), deps

def resolve(roots, versions, info):
    seen, todo = set(), [tuple(x.split(':')) for x in roots]
    while todo:
        missing = [x for x in todo if not os.path.exists(path(*x))]
        if missing: fetch(missing)
        nxt = []
        for g, a, v in todo:
            if (g, a, v) in seen or f'{g}:{a}' in SKIP: continue
            seen.add((g, a, v))
            info[(g, a, v)] = pom(g, a, v)
            versions.setdefault((g, a), set()).add(v)
            nxt += [(dg, da, dv) for dg, da, dv, _ in info[(g, a, v)][1]]
        todo = nxt
    return {ga for ga in versions if any((ga[0], ga[1], v) in seen for v in versions[ga])}

ALIGN = re.compile(r'androidx\.(lifecycle|compose\..*|collection|camera|core|activity|savedstate|room|work|arch\.core)$')
versions, info = {}, {}
while True:  # as Gradle does, one version for each family of libraries released together
    main = resolve(MAIN, versions, info)
    test = resolve(TEST, versions, info) - main
    top = {}
    for (g, a), vs in versions.items():
        if ALIGN.match(g): top[g] = max([top.get(g, '0')] + list(vs), key=key)
    extra = [f'{g}:{a}:{top[g]}' for (g, a), vs in versions.items() if g in top and top[g] not in vs]
    if not extra: break
    MAIN += [x for x in extra if tuple(x.split(':')[:2]) in main]
    TEST += [x for x in extra if tuple(x.split(':')[:2]) not in main]
for scope, gas in (('compile', main), ('test', test)):
    for g, a in sorted(gas):
        v = max(versions[(g, a)], key=key)
        packaging, deps = info.get((g, a, v)) or pom(g, a, v)
        if packaging == 'pom' or any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _, _ in deps): continue
        typ = '<type>aar</type>' if packaging == 'aar' else ''
        sc = '<scope>test</scope>' if scope == 'test' else ''
        print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}{sc}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')

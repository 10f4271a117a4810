// Stand-in generator: writes src/main/resources/ephemeris.bin (format v2, as hd.ephemeris.tables.TableEphemeris
// reads it) from the astronomy-engine package, in place of the maker's own table pipeline. Run by hand:
//   cd stubs/ephemeris && npm ci && node generate.js [output]
// Longitudes are geocentric, apparent (light time, aberration), true ecliptic and equinox of date; the node is
// Meeus' mean node (47.7) plus the package's nutation in longitude; ΔT is the package's. Chiron is carried by
// the package's gravity simulator from JPL Horizons' osculating elements at JD 2451545.0. Each segment is a
// Chebyshev polynomial interpolating at the Chebyshev-Lobatto nodes, so neighbouring segments meet at the same
// sampled value.
'use strict';
const fs = require('fs');
const path = require('path');
const A = require('astronomy-engine');

const J2000 = 2451545.0;
const JD_START = 2378374.5;        // 1799-09-01 TT
const JD_END = 2506785.5;          // 2151-03-31 TT
const DT_STEP = 10;                // ΔT grid step, days (UT)
const MAX_EXP = 6;                 // finest stored unit: 1e-6″
const INT_MAX = 2147483647;

// [id, name, segment days, coefficients]; ids as TableEphemeris.PLANET_BY_ID.
const BODIES = [
    [0, 'Sun', 32, 13], [1, 'Moon', 16, 18], [2, 'NorthNode', 64, 20], [3, 'Mercury', 16, 14],
    [4, 'Venus', 32, 14], [5, 'Mars', 32, 13], [6, 'Jupiter', 64, 20], [7, 'Saturn', 64, 20],
    [8, 'Uranus', 64, 20], [9, 'Neptune', 64, 20], [10, 'Pluto', 64, 20], [11, 'Chiron', 64, 20],
];

// Chiron: heliocentric osculating elements, ecliptic and equinox J2000, at JD 2451545.0 TDB (JPL Horizons).
const CHIRON = { jd: 2451545.0, e: 0.3793438806545154, a: 13.60507295599465, i: 6.941566474839556,
    node: 209.3966703094871, peri: 339.1420137427825, M: 27.99722098958118 };
const CHIRON_STEP = 2;             // simulator step, days

/** AstroTime at TT days since J2000 (the package's FromTerrestrialTime can loop forever far from J2000). */
function ttTime(tt) {
    let t = new A.AstroTime(tt);
    for (let i = 0; i < 3; i++) t = new A.AstroTime(t.ut + (tt - t.tt));
    return t;
}

/** Chiron's heliocentric state (EQJ) from its elements at time [t]. */
function chironState(t) {
    const el = CHIRON, D = Math.PI / 180, n = Math.sqrt(A.MassProduct(A.Body.Sun) / el.a ** 3);
    let E = el.M * D;
    for (let k = 0; k < 30; k++) E -= (E - el.e * Math.sin(E) - el.M * D) / (1 - el.e * Math.cos(E));
    const b = el.a * Math.sqrt(1 - el.e ** 2), r = 1 - el.e * Math.cos(E);
    const [cw, sw, ci, si, cn, sn] = [el.peri, el.peri, el.i, el.i, el.node, el.node]
        .map((v, k) => (k % 2 ? Math.sin : Math.cos)(v * D));
    const toEqj = (x, y) => {          // orbit plane → ecliptic J2000 → EQJ
        const x1 = cw * x - sw * y, y1 = sw * x + cw * y;
        return A.RotateVector(A.Rotation_ECL_EQJ(), new A.Vector(cn * x1 - sn * ci * y1, sn * x1 + cn * ci * y1, si * y1, t));
    };
    const p = toEqj(el.a * (Math.cos(E) - el.e), b * Math.sin(E));
    const v = toEqj(-el.a * n * Math.sin(E) / r, b * n * Math.cos(E) / r);
    return new A.StateVector(p.x, p.y, p.z, v.x, v.y, v.z, t);
}

let chironGrid = null;   // heliocentric states every CHIRON_STEP days over the span, index 0 at chironGrid.k0

/** Chiron's heliocentric position at TT days [tt], by cubic Hermite between simulator states. */
function chironHelio(tt) {
    if (!chironGrid) {
        const t0 = ttTime(CHIRON.jd - J2000);
        // Up to the end of the last segment, which runs past JD_END by less than a segment.
        const lo = Math.floor((JD_START - 4 - CHIRON.jd) / CHIRON_STEP), hi = Math.ceil((JD_END + 132 - CHIRON.jd) / CHIRON_STEP);
        const states = new Array(hi - lo + 1);
        for (const dir of [-1, 1]) {
            const sim = new A.GravitySimulator(A.Body.Sun, t0, [chironState(t0)]);
            states[-lo] = chironState(t0);
            for (let k = dir; k >= lo && k <= hi; k += dir) states[k - lo] = sim.Update(ttTime(t0.tt + k * CHIRON_STEP))[0];
        }
        chironGrid = { k0: lo, states };
    }
    const u = (tt + J2000 - CHIRON.jd) / CHIRON_STEP - chironGrid.k0, i = Math.floor(u), s = u - i;
    const p = chironGrid.states[i], q = chironGrid.states[i + 1], h = CHIRON_STEP;
    const h00 = (1 + 2 * s) * (1 - s) ** 2, h10 = s * (1 - s) ** 2, h01 = s * s * (3 - 2 * s), h11 = s * s * (s - 1);
    const f = c => h00 * p[c] + h10 * h * p['v' + c] + h01 * q[c] + h11 * h * q['v' + c];
    return [f('x'), f('y'), f('z')];
}

/** Longitude in degrees at TT Julian day [jd]. */
function longitude(name, jd) {
    const t = ttTime(jd - J2000);
    if (name === 'Chiron') {
        // As the package's GeoVector with aberration: light time, Earth taken at the same backdated moment.
        const vec = A.CorrectLightTravel(lt => {
            const c = chironHelio(lt.tt), e = A.HelioVector(A.Body.Earth, lt);
            return new A.Vector(c[0] - e.x, c[1] - e.y, c[2] - e.z, t);
        }, t);
        return A.Ecliptic(vec).elon;
    }
    if (name === 'NorthNode') {
        const T = (jd - J2000) / 36525;
        return 125.0445479 - 1934.1362891 * T + 0.0020754 * T * T + T * T * T / 467441 - T ** 4 / 60616000
            + A.e_tilt(t).dpsi / 3600;
    }
    return A.Ecliptic(A.GeoVector(name, t, true)).elon;
}

/** Chebyshev coefficients (arcseconds, c0 at full weight) of one segment starting at [a]. */
function fitSegment(name, a, segDays, n) {
    const f = new Float64Array(n);
    for (let j = 0; j < n; j++) {
        const x = Math.cos(Math.PI * j / (n - 1));
        // Ends are taken as a and a + segDays exactly, so both sides of a join sample the same moment.
        const jd = j === 0 ? a + segDays : j === n - 1 ? a : a + (x + 1) / 2 * segDays;
        let v = longitude(name, jd) * 3600;
        if (j > 0) v -= Math.round((v - f[j - 1]) / 1296000) * 1296000;   // unwrap within the segment
        f[j] = v;
    }
    const c = new Float64Array(n);
    for (let k = 0; k < n; k++) {
        let s = 0;
        for (let j = 0; j < n; j++) s += (j === 0 || j === n - 1 ? 0.5 : 1) * f[j] * Math.cos(Math.PI * j * k / (n - 1));
        c[k] = s * 2 / (n - 1) / (k === 0 || k === n - 1 ? 2 : 1);
    }
    c[0] -= Math.floor(c[0] / 1296000) * 1296000;   // a whole turn off c0 keeps it in [0, 360°)
    return c;
}

/** Value in arcseconds of quantized coefficients at x, as TableEphemeris.evaluate sums them. */
function evalSeg(q, base, n, scale, x) {
    let b1 = 0, b2 = 0;
    for (let k = n - 1; k >= 1; k--) { const b0 = 2 * x * b1 - b2 + q[base + k] / scale[k]; b2 = b1; b1 = b0; }
    return x * b1 - b2 + q[base] / scale[0];
}

function diffArcsec(a, b) { return Math.abs(((a - b) % 1296000 + 1944000) % 1296000 - 648000); }

function buildBody([id, name, segDays, n]) {
    const nseg = Math.floor((JD_END - JD_START) / segDays) + 1;   // JD_END falls inside the last segment
    const raw = [];
    for (let s = 0; s < nseg; s++) raw.push(fitSegment(name, JD_START + s * segDays, segDays, n));
    const exp = new Uint8Array(n);
    const scale = new Float64Array(n);
    for (let k = 0; k < n; k++) {
        let m = 0;
        for (const c of raw) m = Math.max(m, Math.abs(c[k]));
        exp[k] = Math.max(0, Math.min(MAX_EXP, Math.floor(Math.log10(INT_MAX / Math.max(m, 1e-12)))));
        scale[k] = 10 ** exp[k];
    }
    const q = new Int32Array(nseg * n);
    raw.forEach((c, s) => { for (let k = 0; k < n; k++) q[s * n + k] = Math.round(c[k] * scale[k]); });
    // Check: the stored table against the package at random moments and at every join.
    let err = 0, jump = 0;
    for (let i = 0; i < 4000; i++) {
        const jd = JD_START + Math.random() * (JD_END - JD_START);
        const s = Math.floor((jd - JD_START) / segDays);
        const x = (jd - JD_START - s * segDays) * 2 / segDays - 1;
        err = Math.max(err, diffArcsec(evalSeg(q, s * n, n, scale, x), longitude(name, jd) * 3600));
    }
    for (let s = 1; s < nseg; s++) jump = Math.max(jump, diffArcsec(evalSeg(q, (s - 1) * n, n, scale, 1), evalSeg(q, s * n, n, scale, -1)));
    console.log(`${name}: ${nseg} segments × ${n}, max error ${err.toFixed(4)}″, max jump at joins ${jump.toFixed(4)}″`);
    return { id, n, nseg, segDays, exp, q };
}

function main() {
    const out = process.argv[2] || path.join(__dirname, '../../src/main/resources/ephemeris.bin');
    const bodies = BODIES.map(buildBody);
    // ΔT grid in UT from a little before the start to a little after the end.
    const dt0 = JD_START - 1, dtCount = Math.ceil((JD_END - JD_START + 2) / DT_STEP) + 1;
    const dt = new Int32Array(dtCount);
    for (let i = 0; i < dtCount; i++) {
        const t = new A.AstroTime(dt0 + i * DT_STEP - J2000);
        dt[i] = Math.round((t.tt - t.ut) * 86400000);
    }
    const HEADER = 60, ENTRY = 88;
    let off = HEADER + ENTRY * bodies.length;
    const coefOff = bodies.map(b => { const o = off; off += b.q.length * 4; return o; });
    const dtOff = off;
    const buf = Buffer.alloc(off + dt.length * 4);
    buf.write('HDEPHEM1', 0, 'ascii');
    buf.writeUInt16LE(2, 8);
    buf.writeUInt16LE(bodies.length, 10);
    buf.writeDoubleLE(JD_START, 12);       // segment grid origin (TT)
    buf.writeDoubleLE(JD_START, 20);
    buf.writeDoubleLE(JD_END, 28);
    buf.writeInt32LE(dtOff, 36);
    buf.writeInt32LE(dtCount, 40);
    buf.writeDoubleLE(dt0, 44);
    buf.writeDoubleLE(DT_STEP, 52);
    bodies.forEach((b, i) => {
        const o = HEADER + ENTRY * i;
        buf.writeUInt8(b.id, o);
        buf.writeUInt8(b.n, o + 1);
        buf.writeInt32LE(b.nseg, o + 4);
        buf.writeInt32LE(coefOff[i], o + 8);
        buf.writeInt32LE(0, o + 12);       // first segment starts at the grid origin
        buf.writeDoubleLE(b.segDays, o + 16);
        Buffer.from(b.exp).copy(buf, o + 24);
        b.q.forEach((v, j) => buf.writeInt32LE(v, coefOff[i] + j * 4));
    });
    dt.forEach((v, j) => buf.writeInt32LE(v, dtOff + j * 4));
    fs.writeFileSync(out, buf);
    console.log(`${out}: ${buf.length} bytes`);
}

main();

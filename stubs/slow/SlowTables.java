// Generator (not app code): writes src/main/resources/slow/{pluto,neptune,uranus}.json and slow/in-world.json
// from the engine and src/main/resources/ephemeris.bin, as hd.app.data.SlowPlanets and OuterSides read them.
// Run from the repository root, after compiling the engine (see README):
//   java -cp <classes>:<kotlin-stdlib.jar> stubs/slow/SlowTables.java [yyyy-MM-dd, default today UTC]
import hd.engine.*;
import hd.ephemeris.tables.TableEphemeris;
import java.nio.file.*;
import java.time.*;
import java.util.*;

public class SlowTables {
    static final Path OUT = Paths.get("src/main/resources/slow");
    static final Duration RETRO = Duration.ofDays(366);    // stays closer than this (a retrograde loop) are one stay
    static final int LIFE = 120;                           // years after a stay during which its carriers may live

    public static void main(String[] args) throws Exception {
        LocalDate today = args.length > 0 ? LocalDate.parse(args[0]) : LocalDate.now(ZoneOffset.UTC);
        Instant now = today.atStartOfDay(ZoneOffset.UTC).toInstant();
        TableEphemeris eph = TableEphemeris.Companion.fromFile("src/main/resources/ephemeris.bin");
        double from = eph.getCoverageUt().getStart(), to = eph.getCoverageUt().getEndInclusive();
        Files.createDirectories(OUT);
        Map<Planet, List<Ingress>> all = new EnumMap<>(Planet.class);
        for (Planet p : List.of(Planet.PLUTO, Planet.NEPTUNE, Planet.URANUS)) {
            List<Ingress> list = Transits.INSTANCE.ingresses(eph, from, to, Set.of(p));
            all.put(p, list);
            StringBuilder sb = new StringBuilder("{\"planet\":\"" + p + "\",\"crossings\":[\n");
            for (Ingress i : list)
                sb.append("{\"t\":\"").append(time(i.getJd())).append("\",\"from\":").append(i.getFromGate())
                        .append(",\"to\":").append(i.getToGate()).append(i == list.get(list.size() - 1) ? "}\n" : "},\n");
            Files.writeString(OUT.resolve(p.name().toLowerCase() + ".json"), sb.append("]}\n").toString());
            System.out.println(p + ": " + list.size() + " crossings");
        }

        // One entry per line side a planet fixes: the gates in which it fixes that side are those where
        // hd.app.data.SlowPlanets.fixings lists it, i.e. the line's own gate and its channel partners.
        StringBuilder sb = new StringBuilder("{\"computed\":\"" + today + "\",\"sides\":[\n");
        List<String> rows = new ArrayList<>();
        for (Planet p : List.of(Planet.NEPTUNE, Planet.PLUTO)) {
            Map<String, Set<Integer>> holders = new TreeMap<>(Comparator.comparing((String k) -> Integer.parseInt(k.split(" ")[0]))
                    .thenComparing(k -> k.substring(k.indexOf(' '))));
            for (int g = 1; g <= 64; g++) {
                Fixings f = new Fixings(List.of(new Activation(p, Side.PERSONALITY, new Position(g, 1, 1, 1, null, 0.0))));
                for (int gate = 1; gate <= 64; gate++)
                    for (int line = 1; line <= 6; line++) {
                        LineState s = f.stateOf(gate, line);
                        if (s.getExaltation() != null && s.getExaltation().getPlanet() == p)
                            holders.computeIfAbsent(gate + " " + line + " E", k -> new TreeSet<>()).add(g);
                        if (s.getDetriment() != null && s.getDetriment().getPlanet() == p)
                            holders.computeIfAbsent(gate + " " + line + " D", k -> new TreeSet<>()).add(g);
                    }
            }
            List<Ingress> list = all.get(p);
            int start = Wheel.INSTANCE.positionOf(eph.planetLongitude(from, p), p).getGate();
            for (Map.Entry<String, Set<Integer>> e : holders.entrySet())
                rows.add(side(p, e.getKey().split(" "), e.getValue(), start, list, from, now));
        }
        Files.writeString(OUT.resolve("in-world.json"), sb.append(String.join(",\n", rows)).append("\n]}\n").toString());
        System.out.println("in-world: " + rows.size() + " sides, computed " + today);
    }

    /** Stays of the planet in [gates]: [start, end, visited gates...]; a null start or end lies outside the table. */
    static String side(Planet p, String[] key, Set<Integer> gates, int startGate, List<Ingress> list, double from, Instant now) {
        List<Object[]> stays = new ArrayList<>();
        Object[] open = gates.contains(startGate) ? new Object[]{null, null, new LinkedHashSet<>(List.of(startGate))} : null;
        for (Ingress i : list) {
            Instant t = Julian.INSTANCE.toInstant(i.getJd());
            boolean in = gates.contains(i.getToGate());
            if (in && open == null) {
                Object[] last = stays.isEmpty() ? null : stays.get(stays.size() - 1);
                if (last != null && Duration.between((Instant) last[1], t).compareTo(RETRO) < 0) {
                    open = last; stays.remove(stays.size() - 1);
                } else open = new Object[]{t, null, new LinkedHashSet<Integer>()};
            }
            if (in) ((Set<Integer>) open[2]).add(i.getToGate());
            if (!in && open != null && gates.contains(i.getFromGate())) { open[1] = t; stays.add(open); open = null; }
        }
        if (open != null) stays.add(open);
        Object[] last = null, next = null;
        for (Object[] s : stays) {
            if (s[0] == null || !((Instant) s[0]).isAfter(now)) last = s;
            else if (next == null) next = s;
        }
        boolean nowIn = last != null && (last[1] == null || ((Instant) last[1]).isAfter(now));
        String state = nowIn ? "now" : last != null && last[1] != null
                && year((Instant) last[1]) + LIFE >= year(now) ? "present" : "absent";
        return "{\"planet\":\"" + p + "\",\"gate\":" + key[0] + ",\"line\":" + key[1] + ",\"side\":\"" + key[2]
                + "\",\"state\":\"" + state + "\",\"lastFrom\":" + yearOf(last, 0) + ",\"lastTo\":" + yearOf(last, 1)
                + ",\"lastVia\":" + (last == null ? "null" : ((Set<?>) last[2]).toString().replace(" ", ""))
                + ",\"until\":" + (nowIn ? yearOf(last, 1) : "null") + ",\"next\":" + yearOf(next, 0) + "}";
    }

    static String yearOf(Object[] stay, int at) {
        return stay == null || stay[at] == null ? "null" : String.valueOf(year((Instant) stay[at]));
    }

    static int year(Instant t) { return t.atZone(ZoneOffset.UTC).getYear(); }

    static String time(double jd) { return Julian.INSTANCE.toInstant(jd).with(java.time.temporal.ChronoField.MILLI_OF_SECOND, 0).toString(); }
}

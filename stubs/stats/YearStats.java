// Generator (not app code): writes src/main/resources/stats/<year>.json and stats/years.txt, as
// hd.app.data.GlobalStats reads them, from the engine and src/main/resources/ephemeris.bin: one chart per
// minute of the year (UTC); counts are minutes, so a share is the share of the year's time.
// Run from the repository root, after compiling the engine (see README):
//   java -cp <classes>:<kotlin-stdlib.jar> stubs/stats/YearStats.java <year>
import hd.engine.*;
import hd.ephemeris.tables.TableEphemeris;
import java.nio.file.*;
import java.time.*;
import java.util.*;

public class YearStats {
    public static void main(String[] args) throws Exception {
        int year = Integer.parseInt(args[0]);
        TableEphemeris eph = TableEphemeris.Companion.fromFile("src/main/resources/ephemeris.bin");
        Map<String, Map<String, Long>> sections = new LinkedHashMap<>();
        for (String s : List.of("types", "authorities", "definitions", "centers", "channels", "variables"))
            sections.put(s, new TreeMap<>());
        long charts = 0, changes = 0;
        Set<List<Integer>> distinct = new HashSet<>();
        List<Integer> before = null;
        long end = LocalDate.of(year + 1, 1, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        for (long t = LocalDate.of(year, 1, 1).atStartOfDay(ZoneOffset.UTC).toEpochSecond(); t < end; t += 60) {
            Chart c = ChartBuilder.INSTANCE.of(eph, Julian.INSTANCE.of(t, 0));
            charts++;
            add(sections, "types", c.getType().name());
            add(sections, "authorities", c.getAuthority().name());
            add(sections, "definitions", DefinitionKind.Companion.of(c.getDefinition().getSplitCount()).name());
            for (Center x : c.getDefinition().getDefinedCenters()) add(sections, "centers", x.name());
            for (ChannelDef x : c.getDefinition().getDefinedChannels()) add(sections, "channels", x.getKey());
            Variables v = c.getVariables();
            add(sections, "variables", "D" + lr(v.getDetermination()) + lr(v.getEnvironment())
                    + " P" + lr(v.getAwareness()) + lr(v.getPerspective()));
            List<Integer> gates = new ArrayList<>();   // only gates count, as the stats screen says
            for (Activation a : c.getActivations()) gates.add(a.getGate());
            if (before != null && !gates.equals(before)) changes++;
            distinct.add(before = gates);
        }
        StringBuilder sb = new StringBuilder("{\"year\":" + year + ",\"charts\":" + charts + ",\"changes\":" + changes
                + ",\"distinct\":" + distinct.size());
        for (Map.Entry<String, Map<String, Long>> s : sections.entrySet()) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            s.getValue().forEach((k, n) -> j.add("\"" + k + "\":" + n));
            sb.append(",\"").append(s.getKey()).append("\":").append(j);
        }
        Path dir = Paths.get("src/main/resources/stats");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(year + ".json"), sb.append("}\n").toString());
        StringBuilder years = new StringBuilder();   // every <year>.json in the folder
        try (var files = Files.list(dir)) {
            files.map(f -> f.getFileName().toString()).filter(n -> n.matches("\\d+\\.json")).sorted()
                    .forEach(n -> years.append(n, 0, n.length() - 5).append('\n'));
        }
        Files.writeString(dir.resolve("years.txt"), years.toString());
        System.out.println(year + ": " + charts + " charts, " + changes + " changes, " + distinct.size() + " distinct");
    }

    static void add(Map<String, Map<String, Long>> sections, String section, String key) {
        sections.get(section).merge(key, 1L, Long::sum);
    }

    static String lr(VariableArrow a) { return a.getArrow() == Arrow.LEFT ? "L" : "R"; }
}

# Generator (not app code): builds src/main/resources/cities/cities.bin from cities.tsv beside it.
# Run from the repository root: python3 stubs/cities/make_cities.py
import gzip
import os

here = os.path.dirname(os.path.abspath(__file__))
rows = [line.rstrip("\n").split("\t") for line in open(os.path.join(here, "cities.tsv"), encoding="utf-8")
        if line.strip() and not line.startswith("#")]

zones = sorted({r[2] for r in rows})
regions = sorted({r[1] for r in rows})


def norm(s):  # as hd.app.data.Cities.normalize: lowercase, ё -> е, letters and digits only
    return "".join(c for c in s.lower().replace("ё", "е") if c.isalpha() or c.isdigit())


records, keys = [], []
for i, r in enumerate(rows):
    records.append(f"{r[0]}\t{regions.index(r[1])}\t{zones.index(r[2])}\t{r[3]}")
    names = [r[0]] + (r[4].split(";") if len(r) > 4 and r[4] else [])
    keys += [(k, i) for k in dict.fromkeys(norm(n) for n in names)]
keys.sort(key=lambda k: k[0].encode("utf-8"))  # unsigned UTF-8 byte order, as the binary search needs

text = "\n".join(zones + ["."] + regions + ["."] + records + ["."] + [f"{k}\t{i}" for k, i in keys]) + "\n"
out = os.path.join(here, "..", "..", "src", "main", "resources", "cities", "cities.bin")
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, "wb") as f, gzip.GzipFile(fileobj=f, mode="wb", mtime=0, filename="") as gz:
    gz.write(text.encode("utf-8"))
print(f"cities: {len(rows)}, keys: {len(keys)}, zones: {len(zones)} -> {os.path.normpath(out)}")

import java.nio.file.*;
import java.util.regex.*;

/** Turns a hand-written R.java (nested classes with `public static [final] int name = <id>;`) into a
 *  res/values/public.xml that pins exactly those ids in aapt v1. Run with the JDK's source launcher:
 *  java GenPublicXml.java path/to/R.java out/res/values/public.xml */
public class GenPublicXml {
    public static void main(String[] a) throws Exception {
        String src = Files.readString(Path.of(a[0]));
        Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(src);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        String type = null; int n = 0;
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            if (type == null || type.equals("R") || type.equals("styleable")) continue;
            long id = Long.decode(m.group(3));
            // style names carry dots in resources (Theme.LostUrbex) and underscores in R.java
            String name = type.equals("style") ? m.group(2).replace('_', '.') : m.group(2);
            out.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, id));
            n++;
        }
        out.append("</resources>\n");
        Path o = Path.of(a[1]);
        Files.createDirectories(o.getParent());
        Files.writeString(o, out.toString());
        System.out.println("public.xml: " + n + " ids from " + a[0]);
    }
}

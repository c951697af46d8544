package com.telnenix.mirror.server;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;

/**
 * A small Android project on disk: a manifest, two layouts, strings, a PNG and an asset.
 */
public class TestProject {
    /**
     * Made absolute because the default path is relative to the working dir.
     */
    public static final String SDK = new File(System.getProperty("mirror.androidHome", "../stubs/target/android-sdk"))
            .getAbsolutePath();
    public static final String PACKAGE = "com.example.demo";

    public final File dir;
    public final File res;

    public TestProject(File dir) throws IOException {
        this.dir = dir;
        this.res = new File(dir, "res");
        // The application theme here is the appTheme that MirrorDirTest expects in the pack
        // header.
        write("AndroidManifest.xml", "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + PACKAGE + "\">\n"
                + "  <application android:label=\"@string/app_name\" android:theme=\"@android:style/Theme.Light\"/>\n"
                + "</manifest>\n");
        write("res/values/strings.xml", "<resources>\n  <string name=\"app_name\">Demo</string>\n</resources>\n");
        // main carries the ids title and icon, a tools:context, and a tools:text that the resource
        // transform is expected to apply.
        layout("main", "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    xmlns:tools=\"http://schemas.android.com/tools\"\n"
                + "    android:layout_width=\"match_parent\" android:layout_height=\"match_parent\"\n"
                + "    tools:context=\".MainActivity\">\n"
                + "  <TextView android:id=\"@+id/title\" android:layout_width=\"wrap_content\"\n"
                + "      android:layout_height=\"wrap_content\" android:text=\"@string/app_name\" tools:text=\"Design text\"/>\n"
                + "  <ImageView android:id=\"@+id/icon\" android:layout_width=\"wrap_content\"\n"
                + "      android:layout_height=\"wrap_content\" android:src=\"@drawable/icon\"/>\n"
                + "</LinearLayout>\n");
        layout("item", "<TextView xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + "    android:id=\"@+id/label\" android:layout_width=\"match_parent\" android:layout_height=\"wrap_content\"/>\n");
        // A 4x4 ARGB image with one opaque pixel, written with ImageIO so the drawable is a real
        // PNG for aapt to crunch.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, 0xff336699);
        FileUtils.forceMkdir(new File(res, "drawable"));
        ImageIO.write(image, "png", new File(res, "drawable/icon.png"));
        write("assets/hello.txt", "hello\n");
    }

    /**
     * Parent folders are created as needed and an existing file is overwritten, which lets tests
     * edit a layout by writing it again.
     */
    public File write(String relativePath, String content) throws IOException {
        File file = new File(dir, relativePath);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    public File layout(String name, String content) throws IOException {
        // Prepends the XML declaration, so callers pass only the root element.
        return write("res/layout/" + name + ".xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + content);
    }

    /** The start's arguments for this project, with extra ones appended. */
    String[] args(String... extra) {
        // There is no --verbose, --dex-dir or --apk, so the parsed options use NoDexManager unless
        // the extra args add one.
        List<String> args = new ArrayList<>(Arrays.asList("--android-home", SDK, "--project", dir.getPath(),
                "--res", res.getPath(), "--assets", new File(dir, "assets").getPath()));
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    /** The configuration that the start builds for this project. */
    ProjectConfiguration config() throws ProjectConfigException {
        return new DefaultProjectConfiguration(Main.parseOptions(args()));
    }

    /**
     * Builds bin/classes.dex from the project's R classes and a class that reads R fields, with the
     * stand-in SDK's aapt, the JDK's javac and dx, as an Android build would.
     */
    public File buildDex() throws Exception {
        File gen = new File(dir, "build/gen");
        File classes = new File(dir, "build/classes");
        FileUtils.forceMkdir(gen);
        FileUtils.forceMkdir(classes);
        File source = write("src/com/example/demo/Hello.java", "package com.example.demo;\n"
                + "public class Hello {\n  public int layout() { return R.layout.main; }\n"
                + "  public int title() { return R.id.title; }\n}\n");
        // aapt writes the generated R.java under build/gen. It builds against API 16's
        // android.jar, using build-tools 21.1.1 from the SDK.
        run(SDK + "/build-tools/21.1.1/aapt", "package", "-f", "-M", new File(dir, "AndroidManifest.xml").getPath(),
                "-S", res.getPath(), "-I", androidJar(), "-J", gen.getPath());
        // javac compiles Hello and every generated R file, with android.jar as the boot classpath.
        List<String> javac = new ArrayList<>(Arrays.asList("javac", "-source", "1.8", "-target", "1.8",
                "-bootclasspath", androidJar(), "-d", classes.getPath(), source.getPath()));
        // listFiles recurses, since R.java sits in package folders below gen.
        for (File r : FileUtils.listFiles(gen, new String[] {"java"}, true)) {
            javac.add(r.getPath());
        }
        run(javac.toArray(new String[0]));
        File dex = new File(dir, "bin/classes.dex");
        FileUtils.forceMkdir(dex.getParentFile());
        // dx turns the classes folder into bin/classes.dex, in the folder that StartIT passes as
        // --dex-dir.
        run(SDK + "/build-tools/21.1.1/dx", "--dex", "--output=" + dex.getPath(), classes.getPath());
        return dex;
    }

    static String androidJar() {
        return SDK + "/platforms/android-16/android.jar";
    }

    /**
     * Output is merged and read to the end before waitFor, so a tool that prints a lot can't stall
     * on a full pipe. A non-zero exit throws with the command and its output.
     */
    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = org.apache.commons.io.IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed:\n" + output);
        }
    }

    /**
     * Screen files live under the project's mirror folder, for example mirror/main/main.xml.
     */
    public File mirrorFile(String relativePath) {
        return new File(dir, "mirror/" + relativePath);
    }
}

/*
 * Turns an Android layout XML file into the text of a "screen" sample-data file that lists each
 * view with an id and pre-fills placeholder content according to the view type.
 * createScreenFileContent writes a header and then walks the layout with a namespace-aware pull
 * parser. Each element with an id goes to generateSampleForElement, which first recurses through
 * the element's children and emits a sample only when the element has none. All emitters append to
 * one GeneratorState buffer, whose flags keep the TextView and ImageView example comments to one
 * copy each per file. Any exception during the walk replaces the whole output with a minimal
 * screen that holds an error comment.
 */
package com.telnenix.mirror.server.samplegen;

import com.telnenix.mirror.model.Populator;
import com.telnenix.mirror.server.MLogger;
import com.telnenix.mirror.util.ResRef;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SampleDataGenerator {
    private static final String TEXTVIEW_TAG = "TextView";
    private static final String IMAGEVIEW_TAG = "ImageView";
    private static final String LISTVIEW_TAG = "ListView";
    private static final String GRIDVIEW_TAG = "GridView";
    private static final String WEBVIEW_TAG = "WebView";
    private static final String SPINNER_TAG = "Spinner";
    private static final String FRAMELAYOUT_TAG = "FrameLayout";
    /**
     * Support-library views are matched by their fully qualified tag names, since that is how such
     * views appear as element names in a layout.
     */
    private static final String VIEWPAGER_TAG = "android.support.v4.view.ViewPager";
    private static final String RECYCLERVIEW_TAG = "android.support.v7.widget.RecyclerView";

    /**
     * Four spaces per nesting level; indent(n) repeats it n times, so two levels are 8 spaces and
     * three are 12.
     */
    private static final String INDENT = "    ";

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
    private static final String TOOLS_NAMESPACE = "http://schemas.android.com/tools";

    /**
     * Strips a trailing ".xml" that is still left after getBaseName, so "main.xml" and
     * "main.xml.xml" both end up as "main".
     */
    private static final Pattern XML_SUFFIX_PATTERN = Pattern.compile("\\.xml$");

    /**
     * Body placed inside an id'd FrameLayout element: a leading newline, then a commented-out
     * example at 12 and 16 spaces of indent, ending on a newline so the closing tag starts its own
     * line.
     */
    private static final String SAMPLE_FOR_FRAME_LAYOUT = "\n"
            + indent(3) + "<!-- Replace this FrameLayout with a fragment like so:\n"
            + indent(3) + "<_content layout=\"@layout/my_fragment_layout\">\n"
            + indent(4) + "<my_text_view>TextView in fragment</my_text_view>\n"
            + indent(3) + "</_content>\n"
            + indent(3) + "-->\n";
    private static final String SAMPLE_FOR_VIEW_PAGER = "\n"
            + indent(3) + "<!-- Add pages to your ViewPager here like so:\n"
            + indent(3) + "<_page title=\"page title\" icon=\"@drawable/my_icon\"/>\n"
            + indent(3) + "<_page layout=\"@layout/my_page_layout\">\n"
            + indent(4) + "<my_image_view src=\"@drawable/my_image\"/>\n"
            + indent(3) + "</_page>\n"
            + indent(3) + "-->\n";

    /**
     * Thrown when a layout holds a second ViewPager; createScreenFileContent catches it along with
     * all other exceptions.
     */
    public static class SampleDataGeneratorException extends Exception {
        public SampleDataGeneratorException(String msg) {
            super(msg);
        }
    }

    /**
     * Shared by the recursive emitters for one file: content is the output buffer, and each flag
     * records whether that view type's example comment has already been written, so it appears
     * only before the first such view.
     */
    private static class GeneratorState {
        boolean textViewExampleShown = false;
        boolean imageViewExampleShown = false;
        final StringBuilder content = new StringBuilder();
    }

    /**
     * Parse problems never reach the caller: on success it returns the header, <screen>, a
     * <_content> wrapping one entry per id'd leaf view, and the closing tags; on failure it
     * returns the fallback built in the catch block.
     */
    public static String createScreenFileContent(File layoutFile, MLogger logger) {
        GeneratorState state = new GeneratorState();
        StringBuilder sb = state.content;

        String baseFileNameWithoutXmlSuffix = XML_SUFFIX_PATTERN.matcher(FilenameUtils.getBaseName(layoutFile.getName())).replaceAll("");

        // When the root tag's tools:inEditMode resolves to true, which includes an absent
        // attribute, nothing is added to <screen>; otherwise inEditMode="false" is written.
        boolean isInEditMode = parseInEditModeToolsAttrOnRootTag(layoutFile);
        String inEditMode = isInEditMode ? "" : " inEditMode=\"false\"";
        sb.append("<!-- Generated screen file. Fill the id tags below with content with\n")
                .append("which to populate your previewed layout. For a complete specification\n")
                .append("of sample data, please see http://docs.example/sample-data-specifications/ \n\n")
                .append("Valid attributes on <screen> tag: theme=\"@style/someTheme\" inEditMode=\"false\" overlay=\"@drawable/mockup\" -->\n")
                .append("<screen" + inEditMode + ">\n")
                .append("    <_content layout=\"@layout/").append(baseFileNameWithoutXmlSuffix).append("\">\n");

        try {
            XmlPullParser xpp = getXmlPullParser(layoutFile);

            int eventType = xpp.getEventType();
            // Guards the single actionbar tag allowed per screen file.
            boolean actionBarTagAlreadyGenerated = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // A null id means the element has no android:id; the element itself is
                        // skipped, but this loop still reaches its children on later iterations.
                        String id = parseId(xpp.getAttributeValue(ANDROID_NAMESPACE, "id"));
                        if (id != null) {
                            // Drops a leading "@id/" or "@+id/", so "@+id/title" becomes "title".
                            id = id.replaceAll("^@(\\+)?id/", "");
                            if (xpp.getName().equals(VIEWPAGER_TAG)) {
                                if (actionBarTagAlreadyGenerated) {
                                    throw new SampleDataGeneratorException("multiple ViewPagers in one screen file.");
                                }
                                // Puts the actionbar line just before the opening <_content> line,
                                // the first place the four-space "<_content" text occurs in the
                                // buffer, so it sits directly under <screen> as a sibling of
                                // <_content>.
                                sb.insert(sb.indexOf(INDENT + "<_content"), INDENT + "<actionbar showTabsFor=\"@id/" + id + "\"/>\n");
                                actionBarTagAlreadyGenerated = true;
                            }

                            // Consumes this element's whole subtree and leaves the parser on its
                            // end tag, so this outer loop never reaches the nested tags.
                            generateSampleForElement(id, xpp, state);
                        }
                        break;
                }

                // After a recursive call this moves past the end tag where that call stopped.
                eventType = xpp.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The message holds the file name, then a newline and 8 spaces before the exception
            // text, matching the depth of the comment it is placed in.
            String errorMsg = String.format("Error creating screen file for file %s:\n" + indent(2) + "%s", layoutFile.getName(), e.getMessage());
            logger.logToFile(errorMsg, e);

            // Discards everything written so far, header included, and returns only the screen and
            // _content wrappers around the error comment.
            return new StringBuilder()
                    .append("<screen").append(inEditMode).append(">\n")
                    .append(INDENT)
                    .append("<_content layout=\"@layout/").append(baseFileNameWithoutXmlSuffix).append("\" >\n")
                    .append(indent(2)).append("<!-- ").append(errorMsg).append(" -->\n")
                    .append(INDENT)
                    .append("</_content>\n")
                    .append("</screen>\n")
                    .toString();
        }

        // Closes the tags opened in the header; this is reached only when the walk finished
        // without an exception.
        sb.append("    </_content>\n").append("</screen>\n");

        return sb.toString();
    }

    /**
     * Construct an XmlPullParser and iterate through the xml until the first
     * opening tag is found. Then extract the inEditMode attribute.
     * @return The value of the above-mentioned attribute, or true by default.
     */
    private static boolean parseInEditModeToolsAttrOnRootTag(File layoutFile) {
        boolean defaultValue = true;

        try {
            XmlPullParser xpp = getXmlPullParser(layoutFile);

            // find the first start tag
            for (; xpp.getEventType() != XmlPullParser.END_DOCUMENT; xpp.next()) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String value = xpp.getAttributeValue(TOOLS_NAMESPACE, "inEditMode");

                    // Boolean.valueOf yields true only for "true" in any letter case, so a value
                    // such as "no" or "False" gives false.
                    return (value != null ? Boolean.valueOf(value) : defaultValue);
                }
            }
        } catch (FileNotFoundException e) {
            return defaultValue;
        } catch (XmlPullParserException e) {
            return defaultValue;
        } catch (IOException e) {
            return defaultValue;
        }

        return defaultValue;
    }

    private static XmlPullParser getXmlPullParser(File layoutFile) throws XmlPullParserException, IOException {
        XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
        // Needed so that getAttributeValue can look attributes up by the android and tools
        // namespace URIs.
        xppFactory.setNamespaceAware(true);
        XmlPullParser xpp = xppFactory.newPullParser();
        // The file is read whole and closed, as the parser leaves its input open. It is decoded
        // with the platform default charset.
        xpp.setInput(new StringReader(FileUtils.readFileToString(layoutFile, Charset.defaultCharset())));
        return xpp;
    }

    /**
     * Returns null when the attribute is absent; otherwise it returns the tag name that
     * Populator.ViewRef derives from the parsed resource reference.
     */
    private static String parseId(String idAttrValue) {
        if (idAttrValue == null) {
            return null;
        }

        ResRef ref = ResRef.parseFullRefOrThrow(idAttrValue);
        Populator.ViewRef viewRef = new Populator.ViewRef(ref);

        return viewRef.getTagName();
    }

    private static void generateSampleForElement(String id, XmlPullParser xpp, GeneratorState state) throws XmlPullParserException, IOException, SampleDataGeneratorException {
        String elementName = xpp.getName();

        // Emitting nothing for elements that have child tags means only leaf views get entries; a
        // container's own id is skipped, but its id'd descendants are still handled during the
        // recursion.
        boolean hasChildren = generateSampleForAnyChildren(xpp, state);
        if (!hasChildren) {

            if (elementName.equals(TEXTVIEW_TAG)) {
                addTextView(id, state);
            } else if (elementName.equals(IMAGEVIEW_TAG)) {
                addImageView(id, state);
            } else if (elementName.equals(WEBVIEW_TAG)) {
                addWebView(id, state);
            } else if (elementName.equals(LISTVIEW_TAG) || elementName.equals(GRIDVIEW_TAG) || elementName.equals(SPINNER_TAG)) {
                String sampleContent = generateSampleForAdapterView(xpp.getName());

                addContainer(id, sampleContent, state);
            } else if (elementName.equals(FRAMELAYOUT_TAG)) {
                addContainer(id, SAMPLE_FOR_FRAME_LAYOUT, state);
            } else if (elementName.equals(VIEWPAGER_TAG)) {
                addContainer(id, SAMPLE_FOR_VIEW_PAGER, state);
            } else if (elementName.equals(RECYCLERVIEW_TAG) || elementName.contains("RecyclerView")) {
                String sampleContent = generateSampleForAdapterView(xpp.getName());

                // The RecyclerView gets "linear:vertical" as its default layoutManager, plus a
                // comment listing other accepted values ahead of its items.
                sampleContent = "\n" + indent(2) + "<!-- Examples of valid layoutManager values: \"linear\", \"staggeredGrid:5:horizontal\", \"staggeredGrid:4\" -->" + sampleContent;
                addContainer(id, " layoutManager=\"linear:vertical\"", sampleContent, state);
            }

        }
    }

    private static void addTextView(String id, GeneratorState state) {
        StringBuilder sb = state.content;

        // Only the first TextView in a file is preceded by the commented examples, and those
        // examples reuse that view's id.
        if (!state.textViewExampleShown) {
            state.textViewExampleShown = true;
            sb.append(indent(2)).append("<!-- TextView Examples:\n")
                    .append(indent(2)).append("<").append(id).append(" text=\"@string/string_resource\" />\n")
                    .append(indent(2)).append("<").append(id).append(" text=\"Text literal\" textSize=\"14sp\" /> -->\n");
        }

        sb.append(indent(2));
        sb.append('<').append(id).append(" />\n");
    }

    private static void addImageView(String id, GeneratorState state) {
        StringBuilder sb = state.content;

        // As with TextView, the example comment appears once per file, before the first ImageView.
        if (!state.imageViewExampleShown) {
            state.imageViewExampleShown = true;
            sb.append(indent(2)).append("<!-- ImageView Examples:\n")
                    .append(indent(2)).append("<").append(id).append(" src=\"@drawable/image_resource\" />\n")
                    .append(indent(2)).append("<").append(id).append(" src=\"relative_path/image.jpg\" /> -->\n");
        }

        sb.append(indent(2));
        sb.append("<").append(id).append(" />\n");
    }

    private static void addWebView(String id, GeneratorState state) {
        StringBuilder sb = state.content;
        // Picks one of the sample URLs at random on each call.
        sb.append(indent(2)).append('<').append(id).append(" url=\"").append(Samples.forWebView()).append("\"").append(" />\n");
    }

    private static void addContainer(String id, String sampleContent, GeneratorState state) {
        addContainer(id, "", sampleContent, state);
    }

    /**
     * Writes an open tag indented by 8 spaces, then the sample body as is, then the indented
     * closing tag; the body therefore supplies its own leading newline.
     */
    private static void addContainer(String id, String attrs, String sampleContent, GeneratorState state) {
        StringBuilder sb = state.content;

        sb.append(indent(2)).append('<').append(id).append(attrs).append('>');
        sb.append(sampleContent);
        sb.append(indent(2)).append("</").append(id).append(">\n");

    }

    /**
     * Advances the parser until it reaches an end tag with the same name as the starting element,
     * and hands each id'd start tag to generateSampleForElement, which recurses in turn. It
     * returns whether any start tag was seen, so a self-closing <TextView/> (a start event then an
     * end event) yields false.
     */
    private static boolean generateSampleForAnyChildren(XmlPullParser xpp, GeneratorState state) throws XmlPullParserException, IOException, SampleDataGeneratorException {
        String parentName = xpp.getName();
        boolean hasChildren = false;
        int eventType;
        do {
            eventType = xpp.next();
            if (eventType == XmlPullParser.START_TAG) {
                hasChildren = true;
                String id = parseId(xpp.getAttributeValue(ANDROID_NAMESPACE, "id"));
                if (id != null) {
                    generateSampleForElement(id, xpp, state);
                }
            }
        } while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals(parentName));

        return hasChildren;
    }

    private static String generateSampleForAdapterView(String viewName) {
        // Spinners use the platform spinner item layout; ListView, GridView and RecyclerView use
        // the simple list item layout.
        String appropriateLayout = (viewName.equals(SPINNER_TAG) ? "@android:layout/simple_spinner_item" : "@android:layout/simple_list_item_1");

        StringBuilder sb = new StringBuilder();

        sb.append('\n');
        sb.append(indent(3)).append("<items layout=\"").append(appropriateLayout).append("\" >\n");
        // Writes one <_item> with a <text1> child for each string in a randomly chosen sample
        // list, for example seven city names.
        for (String sampleText : Samples.forAdapterView()) {
            sb.append(indent(4)).append("<_item>\n")
                .append(indent(5)).append("<text1>").append(sampleText).append("</text1>\n")
                .append(indent(4)).append("</_item>\n");
        }
        sb.append(indent(3)).append("</items>\n").append(indent(2));

        return sb.toString();
    }

    /**
     * Builds n copies of INDENT; indent(3) is 12 spaces, and indent(0) is an empty string.
     */
    private static String indent(int times) {
        StringBuilder sb = new StringBuilder(INDENT.length() * times);
        for (int i = 0; i < times; ++i) {
            sb.append(INDENT);
        }
        return sb.toString();
    }
}

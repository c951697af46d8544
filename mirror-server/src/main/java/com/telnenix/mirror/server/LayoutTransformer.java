/*
 * Runs each layout XML file from a list of resource roots through an XSLT stylesheet and writes
 * the results into one temporary directory laid out like a res folder. The stylesheet is compiled
 * once, when the class loads, together with an extension function that tells it which tools
 * attributes are supported according to two resource lists. processLayouts empties the output
 * directory and then walks the roots in list order. An output file that already exists is never
 * overwritten, so the first root holding a given layout wins, and a layout that fails to transform
 * is logged and skipped.
 */
package com.telnenix.mirror.server;

import com.google.common.base.Optional;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.OccurrenceIndicator;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SequenceType;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.s9api.XsltCompiler;
import net.sf.saxon.s9api.XsltExecutable;
import net.sf.saxon.s9api.XsltTransformer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.PrefixFileFilter;

public class LayoutTransformer {
    /**
     * Absent when the stylesheet fails to compile; processLayouts then returns an empty directory.
     */
    private static final Optional<XsltTransformer> sTransformer = initTransformer();

    private final List<File> mInResRoots;

    /**
     * unmodifiableList is a read-only view, so later changes to the caller's list still show here.
     */
    public LayoutTransformer(List<File> inResRoots) {
        mInResRoots = Collections.unmodifiableList(inResRoots);
    }

    public File processLayouts() {
        // The name is fixed, so each call reuses the same directory and wipes the results of an
        // earlier call; mkdir simply fails when the directory already exists.
        File outResRoot = new File(FileUtils.getTempDirectory(), "mirror_transform");
        outResRoot.mkdir();
        new Reporter().i("Creating layouts in " + outResRoot.getAbsolutePath());

        // If cleaning fails, it is logged and the run goes on with whatever files remain.
        if (outResRoot.exists()) {
            try {
                FileUtils.cleanDirectory(outResRoot);
            } catch (IOException e) {
                new MLogger(new Reporter()).logToFile("Couldn't clean " + outResRoot.getAbsolutePath(), e);
            }
        }

        if (sTransformer.isPresent()) {
            for (File inResRoot : mInResRoots) {
                // Roots that do not exist are skipped.
                if (inResRoot.exists()) {
                    processResFolder(sTransformer.get(), inResRoot, outResRoot);
                }
            }
        }

        return outResRoot;
    }

    private static void processResFolder(XsltTransformer transformer, File inResRoot, File outResRoot) {
        // Matches subdirectories whose names start with layout, such as layout or layout-land;
        // only their direct .xml children are transformed.
        FileFilter layoutFilter
                = new AndFileFilter(DirectoryFileFilter.INSTANCE, new PrefixFileFilter("layout"));
        File[] layoutDirs = inResRoot.listFiles(layoutFilter);

        for (File dir : layoutDirs) {
            File outLayoutDir = new File(outResRoot, dir.getName());
            outLayoutDir.mkdir();

            for (File layout :
                    FileUtils.listFiles(dir, new String[] {"xml"}, false)) {
                File outLayout = new File(outLayoutDir, layout.getName());
                // Example: if two roots both contain layout/main.xml, the copy from the root
                // earlier in the list is written and the later one is skipped.
                if (!outLayout.exists()) {
                    transformLayout(transformer, layout, outLayout);
                }
            }
        }
    }


    private static void transformLayout(XsltTransformer transformer, File in, File out) {
        try {
            // The single shared transformer is pointed at each file in turn by resetting its
            // source and destination before every run.
            transformer.setSource(new StreamSource(in));
            transformer.setDestination(new Serializer(out));
            transformer.transform();
        } catch (SaxonApiException e) {
            String message = "Couldn't process tools attributes in " + in.getName();
            new MLogger(new Reporter()).logToFile(message, e);
        }
    }

    private static Optional<XsltTransformer> initTransformer() {
        InputStream transformXsl = LayoutTransformer.class.getResourceAsStream("layout_transform.xsl");

        Processor p = new Processor(false);

        try {
            Set<String> supportedAttrs = readResourceLineSet("supported_tools_attrs.txt");
            Set<String> blacklistAttrs = readResourceLineSet("tools_attrs_blacklist.txt");
            // The function must be registered before compiling, because the stylesheet calls it.
            p.registerExtensionFunction(new SupportedAttrsExtensionFunction(supportedAttrs, blacklistAttrs));
        } catch (IOException e) {
            // TODO: inform user rather than logging
            new MLogger(new Reporter()).logToFile("Unable to use tools attributes. Please contact support.", e);
            // Falls back to a function that answers false for every attribute, so the stylesheet
            // still compiles when the lists can't be read.
            p.registerExtensionFunction(SupportedAttrsExtensionFunction.nothingSupported());
        }

        XsltCompiler c = p.newXsltCompiler();
        try {
            XsltExecutable ex = c.compile(new StreamSource(transformXsl));
            XsltTransformer t = ex.load();

            return Optional.of(t);
        } catch (SaxonApiException e) {
            return Optional.absent();
        } finally {
            IOUtils.closeQuietly(transformXsl);
        }
    }

    /**
     * Each line becomes one entry, duplicate lines collapse, and try-with-resources closes the
     * stream.
     */
    private static Set<String> readResourceLineSet(String resourceName) throws IOException {
        try (InputStream s = LayoutTransformer.class.getResourceAsStream(resourceName)) {
            List<String> lines = IOUtils.readLines(s);
            return Collections.unmodifiableSet(new HashSet<String>(lines));
        }
    }

    /**
     * Exposes a one-argument XPath function, named by getName, that returns true only for an
     * attribute listed as supported and not listed in the blacklist.
     */
    private static class SupportedAttrsExtensionFunction implements ExtensionFunction {
        private final Set<String> mSupportedAttrs;
        private final Set<String> mBlacklistAttrs;
        private final boolean mActive;

        SupportedAttrsExtensionFunction(Set<String> supportedAttrs, Set<String> blacklistAttrs) {
            this(supportedAttrs, blacklistAttrs, true);
        }

        private SupportedAttrsExtensionFunction(Set<String> supportedAttrs, Set<String> blacklistAttrs, boolean active) {
            mSupportedAttrs = supportedAttrs;
            mBlacklistAttrs = blacklistAttrs;
            mActive = active;
        }

        static SupportedAttrsExtensionFunction nothingSupported() {
            return new SupportedAttrsExtensionFunction(new HashSet<String>(), new HashSet<String>(), false);
        }

        @Override
        public QName getName() {
            return new QName("http://telnenix.com", "isSupportedToolsAttr");
        }

        @Override
        public SequenceType getResultType() {
            return SequenceType.makeSequenceType(ItemType.BOOLEAN, OccurrenceIndicator.ONE);
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            return new SequenceType[] {
                    SequenceType.makeSequenceType(ItemType.STRING, OccurrenceIndicator.ONE)
            };
        }

        @Override
        public XdmValue call(XdmValue[] arguments) throws SaxonApiException {
            if (!mActive) {
                return new XdmAtomicValue(false);
            }

            // The argument is declared as exactly one string, so its first item is always present.
            String attr = arguments[0].itemAt(0).getStringValue();
            // The blacklist wins, so an attribute found in both lists is unsupported.
            boolean supported = mSupportedAttrs.contains(attr) && !mBlacklistAttrs.contains(attr);
            return new XdmAtomicValue(supported);
        }
    }
}

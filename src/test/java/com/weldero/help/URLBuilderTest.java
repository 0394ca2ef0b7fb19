/*
 * Checks both URL forms of URLBuilder, and both end with an encrypted key. The classic build uses
 * product, version, locale, context, module and type parameters, while the multi-document build
 * packs documents into one ml parameter.
 */
package com.weldero.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class URLBuilderTest {

    /**
     * Expected URLs embed this hex, so the tests rely on encrypting the same text giving the same
     * result.
     */
    private static String key(boolean use4ParamKey) {
        return Crypt.setup(use4ParamKey).urlEncodeEncrypt(URLBuilder.KEY);
    }

    @Test
    public void classicBuildFillsDefaultsAndShortensLocale() {
        // The trailing true makes the builder use the four-parameter key, matching key(true) in
        // the expected URLs.
        URLBuilder builder = new URLBuilder("http://localhost/help", "prod", "v2.0", "mod", "", true);
        builder.setDefaultParameterValue("context", "home");
        // Null arguments fall back to the constructor values and the context default; the module
        // comes after the key.
        assertEquals("http://localhost/help?product=prod&version=v2.0&locale=fr_FR&context=home&key=" + key(true) + "&module=mod",
                builder.build(null, null, Locale.FRANCE, null, null, null));
        // Here the locale is cut to fr, the space in the context is encoded as +, and the type is
        // added last.
        assertEquals("http://localhost/help?product=other&version=3&locale=fr&context=a+b&key=" + key(true) + "&module=m&type=t",
                builder.build("other", "3", Locale.FRANCE, "a b", "m", "t"));
        assertTrue(builder.build("p", "1", URLBuilder.BRAZIL_LOCALE, "c", "m", "t").contains("&locale=pt_BR&"));

        // With a null root the built-in mapper address is used, a missing locale stays empty, and
        // type defaults to ofh1.
        URLBuilder builtIn = new URLBuilder(null, "v2.0");
        assertEquals("http://helpmapper.example/mapperpi?product=prod&version=v2.0&locale=&context=ctx&key=" + key(false) + "&type=ofh1",
                builtIn.build("prod", null, null, "ctx", null, null));
        builtIn.setDefaultParameterValue("locale", "de");
        assertTrue(builtIn.build("prod", null, null, "ctx", null, null).contains("&locale=de&"));
    }

    @Test
    public void multiDocumentBuildPacksDocumentsIntoMl() {
        URLBuilder builder = new URLBuilder("http://localhost/help", "v2.0");
        Map<String, Object> in = builder.createParameterObject("en,fr");
        builder.addDocument(in, "abc12-doc-en.intro", null, null, true, false, null);
        builder.addDocument(in, "abc-guide", null, "setup", false, true, Locale.FRENCH);
        builder.addDocument(in, "xyz7-a-ref", null, null, true, false, URLBuilder.BRAZIL_LOCALE);
        // The expected value fixes the exact packed form, with the second build argument sent as
        // t.
        assertEquals("http://localhost/help?type=ofh1&ml=enFR$abc12doc.intro~,2.0-guide-fr.setup_$xyz7a-ref-pt_BR&t=T1&key=" + key(false),
                builder.build(in, "T1", null));
    }

    @Test
    public void documentsAreSortedUnlessTheSequenceIsPreserved() {
        URLBuilder builder = new URLBuilder("http://localhost/help", null);
        Map<String, Object> in = builder.createParameterObject(new String[] {"de"});
        builder.addDocument(in, "xyz7-doc", null, null, false, false, null);
        builder.addDocument(in, "abc1-doc", "v3", null, false, false, null);
        // Documents are sorted, so abc comes before xyz although it was added later.
        assertEquals("de$abc3doc$xyz7doc", URLBuilder.compress(in, "en"));
        builder.setPreserveSequence(in, true);
        builder.addDocument(in, "abc1-doc", null, null, false, false, null);
        // Once the sequence is preserved, a new document is appended at the end instead of sorted
        // in.
        assertEquals("de$abc3doc$xyz7doc$abc1doc", URLBuilder.compress(in, "en"));
        Map<String, Object> fromLocale = builder.createParameterObject(Locale.FRANCE);
        assertEquals("fr$abc1doc", URLBuilder.compress(builder.addDocument(fromLocale, "abc1-doc", null, null, false, false, null), "en"));
        Map<String, Object> noLanguage = builder.createParameterObject(Locale.ROOT);
        // Locale.ROOT has no language, so compress falls back to the en passed to it.
        assertEquals("en$abc1doc", URLBuilder.compress(builder.addDocument(noLanguage, "abc1-doc", null, null, false, false, null), "en"));
    }

    @Test
    public void mapWithoutValidDocumentsIsRejected() {
        URLBuilder builder = new URLBuilder("http://localhost/help", "v2.0");
        Map<String, Object> in = builder.createParameterObject("");
        builder.addDocument(in, "my doc", "1", null, false, false, null);
        try {
            // Building with no valid document throws, here after a document id containing a space.
            builder.build(in, null, null);
            fail("no valid document");
        } catch (IllegalArgumentException expected) {
            assertEquals("No valid documents requested", expected.getMessage());
        }
    }
}

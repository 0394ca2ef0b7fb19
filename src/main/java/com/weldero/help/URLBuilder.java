package com.weldero.help;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URLBuilder is a utility around creating OSP related UIS URLs.
 *
 */
public class URLBuilder {
    static final String UTF8 = "UTF-8";

    /**
     * The Constant REVNUM_PATTERN.
     */
    static final Pattern REVNUM_PATTERN = Pattern.compile("^([a-zA-Z]+)(\\d+(-\\d+\\w*)?)((-[a-z])?)(-[a-z]+)?(-[_a-zA-Z]+)?(-\\d+)?(\\.([a-zA-Z0-9#.\\_\\-]+))?([\\_\\~])?$");

    /**
     * The Constant PRODUCT PARAMETER.
     */
    static final String PRODUCT_PARAMETER = "product";

    /**
     * The Constant VERSION PARAMETER.
     */
    static final String VERSION_PARAMETER = "version";

    /**
     * The Constant LOCALE PARAMETER.
     */
    static final String LOCALE_PARAMETER = "locale";

    /**
     * The Constant CONTEXT PARAMETER.
     */
    static final String CONTEXT_PARAMETER = "context";

    /**
     * The Constant MODULE PARAMETER.
     */
    static final String MODULE_PARAMETER = "module";

    /**
     * The Constant TYPE PARAMETER.
     */
    static final String TYPE_PARAMETER = "type";

    /**
     * The Constant MULTI TAB PARAMETER.
     */
    static final String MULTI_TAB_PARAMETER = "ml";

    /**
     * The Constant TENANT PARAMETER.
     */
    static final String TENANT_PARAMETER = "t";

    /**
     * The Constant KEY PARAMETER.
     */
    static final String KEY_PARAMETER = "key";

    /**
     * The Constant DOCS PARAMETER.
     */
    static final String DOCS_PARAMETER = "docs";

    /**
     * The Constant PRESERVE PARAMETER.
     */
    static final String PRESERVE_PARAMETER = "preserve";

    private static final Logger log = Logger.getLogger(URLBuilder.class.getName());

    /**
     * The Constant BRAZIL_LOCALE.
     */
    static final Locale BRAZIL_LOCALE = new Locale("pt", "BR");

    /**
     * The Constant SPECIAL_LOCALES.
     */
    public static final Set<Locale> SPECIAL_LOCALES = new HashSet<Locale>();

    static {
        // Locales in this set keep their country in the locale parameter and in document ids, e.g.
        // pt_BR instead of pt. Adding to this public set changes both build and addDocument.
        SPECIAL_LOCALES.add(URLBuilder.BRAZIL_LOCALE);
    }

    /**
     * The key.
     */
    static final String KEY = "KEY_PLACEHOLDER";

    /**
     * The Constant BAD_PARSE.
     */
    static final String[] BAD_PARSE = new String[] {null, null, null, null, null, null, null, null, null,};

    private final Crypt crypt;

    /**
     * The OSP URL.
     */
    protected String urlRoot = "http://helpmapper.example/mapperpi";

    /**
     * The default parameters.
     */
    protected Map<String, String> defaults = new HashMap<String, String>();

    /**
     * Create the URLBuilder. If the URL root is null, the built-in OSP URL is used.
     * @param _urlRoot the OSP URL
     * @param _version the version with or without the leading "v" (eg, "2.0" or "v2.0")
     */
    public URLBuilder(final String _urlRoot, final String _version) {
        this(_urlRoot, null, _version, null, null, Crypt.setup(false));
    }

    /**
     * Instantiates a new uRL builder.
     *
     * @param _urlRoot the url root
     * @param _product the product
     * @param _version the version
     * @param _module the module
     * @param _type the type
     * @param enable4Param the enable4 param
     * @deprecated use {@link #URLBuilder(String, String)}
     */
    @Deprecated
    public URLBuilder(final String _urlRoot, final String _product, final String _version, final String _module, final String _type, final boolean enable4Param) {
        this(_urlRoot, _product, _version, _module, _type, Crypt.setup(enable4Param));
    }

    /**
     * Internal Constructor. The type defaults to "ofh1"; an empty type sets it to null.
     *
     * @param _urlRoot the url root
     * @param _product the product
     * @param _version the version
     * @param _module the module
     * @param _type the type
     * @param _crypt the crypt
     */
    private URLBuilder(final String _urlRoot, final String _product, final String _version, final String _module, final String _type, final Crypt _crypt) {
        // A null root keeps the built-in URL. A root of only whitespace throws.
        if (_urlRoot != null) {
            final String _urlRootTrimmed = _urlRoot.trim();
            if (_urlRootTrimmed.isEmpty()) {
                throw new IllegalArgumentException("URL Root cannot be null or empty");
            }
            this.urlRoot = _urlRootTrimmed;
        }
        if (_product != null) {
            this.defaults.put(PRODUCT_PARAMETER, _product);
        }
        if (_version != null) {
            this.defaults.put(VERSION_PARAMETER, _version);
        }
        if (_module != null) {
            this.defaults.put(MODULE_PARAMETER, _module);
        }
        // type always has a default entry. An empty _type stores null, so the deprecated build
        // sends no type, and build(Map, ...) writes a bare "type=" when no type is passed.
        this.defaults.put(TYPE_PARAMETER, "ofh1");
        if (_type != null) {
            this.defaults.put(TYPE_PARAMETER, _type.isEmpty() ? null : _type);
        }
        this.crypt = _crypt;
    }

    /**
     * Sets the default value for the parameter. It is used when no value, or an empty one, is supplied to build.
     *
     * @param name defaults key, normally a UIS constant but can be anything
     * @param value default value
     */
    public void setDefaultParameterValue(final String name, final String value) {
        // A null value means nothing is filled in for an empty argument, since append treats null
        // and empty alike.
        this.defaults.put(name, value);
    }


    /**
     * Builds the URL. Pass null for an empty field; the defaults are used in its place.
     * All values are URL encoded. Module and type are left out when they have no value.
     *
     * @param _product the product
     * @param _version the version
     * @param _locale the locale
     * @param _context the context
     * @param _module the module
     * @param _type the type
     * @return the string
     * @deprecated use {@link #build(Map, String, String)}
     */
    @Deprecated
    public String build(final String _product, final String _version, final Locale _locale, final String _context, final String _module, final String _type) {
        final StringBuilder builder = new StringBuilder(this.urlRoot);
        String localeString = (_locale == null) ? null : _locale.toString();
        // With module and type only the language is sent, except for special locales
        if ((_module != null) && (_type != null) && (_locale != null) && !SPECIAL_LOCALES.contains(_locale)) {
            localeString = _locale.getLanguage();
        }
        final Set<String> paramsUsed = new HashSet<String>();

        char delim = '?';
        // excludeNull is false here, so product=, version=, locale=, context= and key= are always
        // written, even when empty. This also makes '?' always the first delimiter.
        paramsUsed.add(append(builder, delim, _product, PRODUCT_PARAMETER, false, true, true));
        delim = '&';
        paramsUsed.add(append(builder, delim, _version, VERSION_PARAMETER, false, true, true));
        paramsUsed.add(append(builder, delim, localeString, LOCALE_PARAMETER, false, true, true));
        paramsUsed.add(append(builder, delim, _context, CONTEXT_PARAMETER, false, true, true));
        final String keyValue = this.crypt.urlEncodeEncrypt(KEY);
        paramsUsed.add(append(builder, delim, keyValue, KEY_PARAMETER, false, true, true));
        // Adding these labels up front keeps them out of the defaults loop even when append writes
        // nothing and returns an empty string.
        paramsUsed.add(MODULE_PARAMETER);
        paramsUsed.add(append(builder, delim, _module, MODULE_PARAMETER, true, true, true));
        paramsUsed.add(TYPE_PARAMETER);
        paramsUsed.add(append(builder, delim, _type, TYPE_PARAMETER, true, true, true));
        // HashMap iteration order is unspecified, so the order of the remaining default parameters
        // in the URL is not fixed.
        for (final Map.Entry<String, String> e : this.defaults.entrySet()) {
            if (!paramsUsed.contains(e.getKey())) {
                // Remaining defaults
                append(builder, '&', e.getValue(), e.getKey(), true, true, true);
            }
        }
        return builder.toString();
    }

    /**
     * Builds the URL.  Fill object with createParameterObject, and then addDocument repeatedly.
     * @param in Object parameter with Multi-lingual and documents to show. Obeys defaults
     * @param tenant the client tenant
     * @param _type the type
     * @return the string
     */
    public String build(Map<String, Object> in, final String tenant, final String _type) {
        final StringBuilder builder = new StringBuilder(this.urlRoot);
        // compress sorts the caller's document list in place unless the sequence is preserved. It
        // throws IllegalArgumentException when no document id parses, and returns an empty string
        // when there is no document list.
        final String compressedParameters = compress(in, "en");  // will default

        final Set<String> paramsUsed = new HashSet<String>();
        // type, ml and t are written unencoded, which is why compress escapes '#' in topics. Only
        // key is URL encoded.
        paramsUsed.add(append(builder, '?', _type, TYPE_PARAMETER, false, true, false));
        paramsUsed.add(append(builder, '&', compressedParameters, MULTI_TAB_PARAMETER, false, true, false));
        paramsUsed.add(append(builder, '&', tenant, TENANT_PARAMETER, false, true, false));
        final String key = this.crypt.urlEncodeEncrypt(KEY);
        paramsUsed.add(append(builder, '&', key, KEY_PARAMETER, false, true, true));
        for (final Map.Entry<String, String> e : this.defaults.entrySet()) {
            // The version default is not sent with the parameter map
            String k = e.getKey();
            if (VERSION_PARAMETER.equals(k)) {
                continue;
            }
            if (!paramsUsed.contains(k)) {
                // Remaining defaults get encoded
                append(builder, '&', e.getValue(), k, true, true, true);
            }
        }
        return builder.toString();
    }

    /**
    * Append.
    *
    * @param sb the sb
    * @param delimiter the delimiter
    * @param value the value
    * @param label the label
    * @param excludeNull the exclude null
    * @param includeLabel the include label
    * @param encodeValue the encode value
    * @return the string
    */
    protected String append(final StringBuilder sb, final char delimiter, String value, final String label, final boolean excludeNull, final boolean includeLabel, final boolean encodeValue) {
        // An empty value is replaced by the default for its label. With a null label, as
        // addDocument passes, no default is looked up.
        if ( ((value == null) || value.isEmpty()) && (label != null)) {
            value = this.defaults.get(label);
        }
        // Returns the label when something was written and an empty string when nothing was;
        // callers collect these as the used labels.
        if ((excludeNull || !includeLabel) && ((value == null) || value.isEmpty())) {
            return ""; //$NON-NLS-1$
        }
        // '\0' means no delimiter is written.
        if (delimiter != '\0') {
            sb.append(delimiter);
        }
        if (includeLabel) {
            sb.append(label);
            sb.append('=');
        }

        if ((value == null) || value.isEmpty()) {
            return includeLabel ? label : ""; //$NON-NLS-1$
        }
        if (encodeValue) {
            try {
                sb.append(URLEncoder.encode(value, UTF8));
                return label;
            } catch (final UnsupportedEncodingException e) {
                log.log(Level.SEVERE, "Error encoding value:" + value, e);
                return label;
            }
        }
        sb.append(value);
        return label;
    }

    /**
     * Gets the OSP URL.
     *
     * @return the OSP URL
     */
    public String getUrlRoot() {
        return this.urlRoot;
    }

    /**
     * Gets the default value.
     *
     * @param name the name
     * @return the default value
     */
    public String getDefaultValue(final String name) {
        return this.defaults.get(name);
    }

    /**
     * Creates the Multi-lingual object. Falls back to "en" when no locale is given.
     *
     * @param languages the languages. Like Accept-Language. Ie: en,fr
     * @return the map
     */
    public Map<String, Object> createParameterObject(final String languages) {
        return createParameterObject((Object) languages);
    }

    /**
     * Creates the object from an array of languages. Falls back to "en" when the array is empty.
     *
     * @param languages the languages
     * @return the map
     */
    public Map<String, Object> createParameterObject(final String[] languages) {
        return createParameterObject((Object) languages);
    }

    /**
     * Creates the object from a Java locale; only its language is used.
     *
     * @param languages the languages
     * @return the map
     */
    public Map<String, Object> createParameterObject(final Locale languages) {
        return createParameterObject((Object) languages);
    }


    /**
     * Creates the object. Falls back to "en" when no valid locale is given.
     *
     * @param languages the languages. Like Accept-Language. Ie: en,fr OR like locale: en-US
     * @return the map
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> createParameterObject(final Object languages) {
        Map<String, Object> obj = new HashMap<String, Object>();
        // A Locale with an empty language, null, or any other type falls through to the "en"
        // default.
        if ((languages instanceof Locale) && !((Locale) languages).getLanguage().isEmpty()) {
            obj.put(LOCALE_PARAMETER, ((Locale) languages).getLanguage());
        } else if (languages instanceof String) {
            String lang = String.valueOf(languages).trim();
            // A comma list becomes a String[] split on commas without trimming each piece, so "en,
            // fr" keeps the space before fr.
            if (lang.contains(",")) {
                obj.put(LOCALE_PARAMETER, lang.split(","));
            } else if (lang.length() > 0) {
                obj.put(LOCALE_PARAMETER, lang);
            }
        } else if (languages instanceof String[]) {
        	String [] lang = (String[]) languages;
            if (lang.length > 0) {
                obj.put(LOCALE_PARAMETER, languages);
            }
        }
        // Recursing with "en" ends at once, since it is a non-empty string with no comma.
        if (!obj.containsKey(LOCALE_PARAMETER)) {
            // We should always have valid locale default to English
            return createParameterObject("en");
        }
        obj.put(DOCS_PARAMETER, new LinkedList<String>());
        return obj;
    }

    /**
     * Sets the Preserve Sequence.
     * @param in Parameters Object
     * @param preserve true means compress will not sort
     * @return the parameters object
     */
    public Map<String, Object> setPreserveSequence(final Map<String, Object> in, boolean preserve) {
        in.put(PRESERVE_PARAMETER, preserve);
        return in;
    }

    /**
     * Adds a document to the end of the document list of the parameters object
     *
     * @param in Parameters Object
     * @param docId the document id; one that does not parse, even with the version put in, is not added
     * @param version the version to use for the document. A leading 'v' is removed. Can be null
     * @param topic the topic. Single topic only at this time. Overrides docID topic. Can be null.
     * @param active whether this is the active document; only the first active document is marked with '~'
     * @param exclude when not active, marks the document with '_'
     * @param locale the locale; null keeps the locale of the docId
     * @return Parameters object to continue adding documents
     */
    public Map<String, Object> addDocument(final Map<String, Object> in, String docId, String version, final String topic, boolean active, final boolean exclude, final Locale locale) {
        // The docs entry must be a List<String>. A missing one is created, so maps not made by
        // createParameterObject still work.
        List<String> docs = (List<String>) in.get(DOCS_PARAMETER);
        if (docs == null) {
            docs = new LinkedList<String>();
            in.put(DOCS_PARAMETER, docs);
        }
        // Both "v" and "V" are removed, so "v2.0" gives "2.0".
        if ((version != null) && version.toLowerCase().startsWith("v")) {
            version = version.substring(1);
        }

        // Transform docId to reasonable format (if version was used, fix it)
        StringBuilder d = new StringBuilder(); // used to append back on docId
        String[] revisionNumber = parseRevnum(docId);
        // docId must not be null. parseRevnum returns the shared BAD_PARSE array on failure, so an
        // identity comparison is enough.
        if (revisionNumber == BAD_PARSE) {
            // Rebuild the docId with a valid version, then parse it again
            String[] parts = docId.split("(?=-)"); // use lookahead regex for delimiter
            parts[0] = parts[0].split("\\d+")[0];   // keep the letters before the first digits
            d.append(parts[0]);
            // Now whatever version was passed or 0
            if (version != null) {
                d.append(version);
            } else {
                // A default version replaces "0" below
                d.append("0");
            }
            // Now that we have docID and good version, put back the rest
            for (int x = 1; x < parts.length; x++) {
                d.append(parts[x]);
            }
            docId = d.toString();
            d = new StringBuilder(); // used to append back on docId
            revisionNumber = parseRevnum(docId);
            if (revisionNumber == BAD_PARSE) {
                return in; // still not a document id: nothing is added
            }
        }

        d.append(revisionNumber[0]);

        // A passed version replaces the version of the docId
        if ((version != null) && (version.length() > 0)) {
            revisionNumber[1] = version;
            revisionNumber[2] = null;
        } else {
            // An id version of "0" counts as missing. If no default version is set, or it is
            // blank, the id keeps its own value.
            if ((revisionNumber[1] == null) || revisionNumber[1].isEmpty() || "0".equals(revisionNumber[1])) {
                // We have no version at this point
                final String defaultVersion = defaults.get(VERSION_PARAMETER);
                if (defaultVersion != null) {
                    // Transform default version format
                    String trimmedVersion = defaultVersion.trim();
                    if (!trimmedVersion.isEmpty()) {
                        if ((trimmedVersion.charAt(0) == 'v') || (trimmedVersion.charAt(0) == 'V')) {
                            trimmedVersion = trimmedVersion.substring(1);
                        }
                        revisionNumber[1] = trimmedVersion;
                    }
                }
            }
        }
        d.append(revisionNumber[1]);

        if (revisionNumber[2] != null) {
            d.append('-');
            d.append(revisionNumber[2]);
        }
        // With a null label and includeLabel false, append writes "-value" only for a non-empty
        // value, and no default is substituted.
        append(d, '-', revisionNumber[3], null, true, false, false);
        append(d, '-', revisionNumber[4], null, true, false, false);
        String language = revisionNumber[5];
        if (locale != null) {
            // Special locales are written whole, e.g. "pt_BR". The language group of
            // REVNUM_PATTERN accepts that because it allows '_'.
            if (SPECIAL_LOCALES.contains(locale)) {
                language = locale.toString();
            } else {
                language = locale.getLanguage();
            }
        }
        append(d, '-', language, null, true, false, false);
        if ((topic != null) && (topic.length() > 0)) {
            append(d, '.', topic, null, true, false, false);
        } else {
            append(d, '.', revisionNumber[7], null, true, false, false);
        }
        // Only one document in the list may carry '~'. An active document added after another
        // active one is added unmarked, and exclude is not applied to it.
        if (active) {
            for (final String v : docs) {
                if (v.endsWith("~")) {
                    active = false;
                }
            }
            if (active) {
                d.append('~');
            }
        } else {
            if (exclude) {
                d.append('_');
            }
        }
        // Duplicates are not checked here; compress drops them when it sorts.
        docs.add(d.toString());
        return in;
    }

    /**
     * Compress into a single String. This is an internal function, sorting unless the sequence is preserved
     *
     * @param in the in
     * @param unknownLocale applied as default if locale not set
     * @return the string
     */
    protected static String compress(final Map<String, Object> in, final String unknownLocale) {
        final List<String> docs = (List<String>) in.get(DOCS_PARAMETER);
        if (docs == null) {
            return "";
        }
        // Autoboxing stores Boolean.TRUE for true, so a value from setPreserveSequence passes this
        // identity test. A separately constructed Boolean would not.
        boolean preserve = Boolean.TRUE == in.get(PRESERVE_PARAMETER);
        if (!preserve) {
            // Sort and drop duplicates
            final TreeSet<String> sorted = new TreeSet<String>();
            sorted.addAll(docs);
            docs.clear();
            docs.addAll(sorted);
        }
        StringBuilder encString = new StringBuilder();
        // altArray alternates case over a list, so {"en","fr"} gives "enFR". The first two
        // characters are then the first language, and a locale shorter than two characters makes
        // the substring below throw.
        String locale = altArray(in, LOCALE_PARAMETER, unknownLocale);
        encString.append(locale);
        // just want first two chars
        locale = locale.substring(0, 2);

        // First loop, check whether the help and release flags are shared by all documents
        final String DEFAULTVALUE = "NotAPossibleValue";
        // A flag is shared only when every parsed document has the same value, null included.
        // DEFAULTVALUE marks "nothing seen yet" and is compared by identity.
        int rnIndex = 0;
        String[][] rns = new String[docs.size()][];
        String helpFlag = DEFAULTVALUE;
        boolean sameHelpFlag = true;
        String relFlag = DEFAULTVALUE;
        boolean sameRelFlag = true;
        for (String revision : docs) {
            // initialize rns, again add all parses (even bad)
            rns[rnIndex++] = parseRevnum(revision);
            if (rns[rnIndex - 1] == BAD_PARSE) {
                continue;
            }
            if (sameHelpFlag && (helpFlag != rns[rnIndex - 1][3])) {
                if (helpFlag == DEFAULTVALUE) {
                    helpFlag = rns[rnIndex - 1][3];
                } else {
                    if ((helpFlag != null) && !helpFlag.equals(rns[rnIndex - 1][3]) || ((helpFlag == null) && (rns[rnIndex - 1][3] != null))) {
                        sameHelpFlag = false;
                    }
                }
            }

            if (sameRelFlag && (relFlag != rns[rnIndex - 1][2])) {
                if (relFlag == DEFAULTVALUE) {
                    relFlag = rns[rnIndex - 1][2];
                } else {
                    if ((relFlag != null) && !relFlag.equals(rns[rnIndex - 1][2]) || ((relFlag == null) && (rns[rnIndex - 1][2] != null))) {
                        sameRelFlag = false;
                    }
                }
            }
        }

        // Flags are only shared between two or more documents
        if (docs.size() < 2) {
            sameHelpFlag = sameRelFlag = false;
        }

        // Shared flags are written once up front
        if (sameRelFlag && (relFlag != null) && (relFlag != DEFAULTVALUE)) {
            encString.append('-');
            encString.append(relFlag.toUpperCase());
        }
        if (sameHelpFlag && (helpFlag != null) && (helpFlag != DEFAULTVALUE)) {
            encString.append('-');
            encString.append(helpFlag);
        }

        // Worked example: with locale "en", "abc1-doc" and "abc1-other" encode to
        // "en$abc1doc,other". Product and version are written once, and later documents of the
        // same product are separated by ','.
        String lastProd = null, lastVer = null, lastDoc = null;
        StringBuilder docBuf = null;
        String ver = null;
        int validDocCount = 0;
        for (final String[] rn : rns) {
            if (rn == BAD_PARSE) {
                continue;  // just skip bad
            }
            ++validDocCount;

            if ((lastProd != null) && lastProd.equals(rn[0])) {
                encString.append(',');
            } else {
                // New Product needed.
                encString.append('$');
                lastProd = rn[0];
                // Reset history for the new product
                lastDoc = lastVer = null;
                encString.append(lastProd);
            }

            // Version, with the release flag unless it is shared
            ver = rn[1];
            if (!sameRelFlag && (rn[2] != null)) {
                ver = ver + "-" + rn[2].toUpperCase();
            }

            if ((lastVer == null) || !lastVer.equals(ver)) {
                // New Version needed.
                encString.append(ver);
                lastVer = ver;
                lastDoc = null;
            }

            docBuf = new StringBuilder();
            if (rn[4] != null) {
                docBuf.append(rn[4]);
            }
            // Language, unless it matches the requested locale
            if (rn[5] != null) {
                // Documents in the requested language leave the language out.
                if (!locale.equals(rn[5])) {
                    docBuf.append('-');
                    docBuf.append(rn[5]);
                }
            }
            // topic
            if ((rn[7] != null) && (rn[7].length() > 0)) {
                docBuf.append('.');
                // '#' is escaped so it is not read as a URL fragment
                docBuf.append(rn[7].replace("#", "%23"));
            }
            // Start a new document
            if ((lastDoc == null) || !lastDoc.equals(rn[2])) {
                if ((lastDoc != null) && (encString.charAt(encString.length() - 1) != ',')) {
                    encString.append(',');
                }
                lastDoc = docBuf.toString();
                if ((!sameHelpFlag) && (rn[3] != null)) {
                    encString.append(rn[3]).append('-');
                }
                encString.append(lastDoc);
                if ((rn[8] != null) && (rn[8].length() > 0)) {
                    encString.append(rn[8]);
                }
            }
        }
        // This is also thrown for an empty document list, since no entry is counted.
        if (validDocCount < 1) {
            throw new IllegalArgumentException("No valid documents requested");
        }
        final String enc = encString.toString();
        log.fine("Encoded parameters: " + enc);
        return enc;
    }


    /**
     * Alt array.
     *
     * @param in the in
     * @param key the key
     * @return the string
     * @deprecated use {@link #altArray(Map, String, String)}
     */
    @Deprecated
    static String altArray(final Map<String, Object> in, final String key) {
        return altArray(in, key, null);
    }

    /**
     * With no value under key, unknown is used, or "en" when that is null. A type other than List
     * or String[] is written via toString.
     */
    static String altArray(final Map<String, Object> in, final String key, String unknown) {
        final Object arr = in.get(key);
        if (arr == null) {
            // typical when locale is unknown
            if (unknown != null) {
                return unknown;
            } else {
                return "en";
            }
        }
        if (arr instanceof List) {
            final StringBuilder s = new StringBuilder();
            int x = 0;
            for (final String r : (List<String>) arr) {
                if ((x++ % 2) == 0) {
                    s.append(r.toLowerCase());
                } else {
                    s.append(r.toUpperCase());
                }
            }
            return s.toString();
        }
        if (arr instanceof String[]) {
            final StringBuilder s = new StringBuilder();
            int x = 0;
            for (final String r : (String[]) arr) {
                if ((x++ % 2) == 0) {
                    s.append(r.toLowerCase());
                } else {
                    s.append(r.toUpperCase());
                }
            }
            return s.toString();
        }
        return arr.toString();
    }

    /**
     * Parses a revision number into its nine parts, or returns BAD_PARSE if it does not match.
     *
     * @param in the revision number
     * @return the string[]
     */
    static String[] parseRevnum(final String in) {
        // Worked example: "abc12-3x-h-doc-fr.topic~" gives {abc, 12, 3x, h, doc, fr, null, topic,
        // ~}.
        final String[] list = new String[] {null, null, null, null, null, null, null, null, null};
        final Matcher matcher = REVNUM_PATTERN.matcher(in);
        if (!matcher.matches()) {
            return BAD_PARSE;
        }
        String group, group3;
        int groupCount = matcher.groupCount();
        int listIndex = 0;
        group3 = group = null;
        for (int x = 0; (x < groupCount) && (listIndex < list.length); x++) {
            // Group 4 only wraps group 5, and group 9 only wraps the topic in group 10, so neither
            // is stored. That maps eleven groups onto nine entries.
            if ((x == 3) || (x == 8)) {
                continue;  // skip groups that are not stored
            }
            group = matcher.group(x + 1);
            group3 = matcher.group(3);
            // Group 2 includes group 3, e.g. "12-3x", so the version keeps only "12". Group 3
            // itself is stored next without its '-'.
            if ((x == 1) && (group3 != null)) {
                // strip group 3 from the version
                list[listIndex++] = group.substring(0, group.length() - group3.length());
            } else if ((group != null) && (group.charAt(0) == '-')) {
                // drop the leading '-'
                list[listIndex++] = group.substring(1);
            } else {
                list[listIndex++] = group;
            }
        }
        // The topic class accepts '_', so a trailing '_' marker lands in the topic and is moved
        // back to the marker entry here.
        if ((list[7] != null) && (list[8] == null)) {
            if (list[7].endsWith("_")) {
                list[8] = "_";
                list[7] = list[7].substring(0, list[7].length() - 1);
            }
        }
        return list;
    }
}

/*
 * Prints one help URL built from the command line: argument one is the URL root, two the language
 * list, and each later argument a document id added to one shared parameter map.
 */
import java.util.Map;

import com.weldero.help.URLBuilder;

/**
 * Prints a multi-document help URL.
 * Usage: java -cp target/classes example/HelpUrlExample.java URL_ROOT LANGUAGES DOC_ID...
 */
public class HelpUrlExample {
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: java -cp target/classes example/HelpUrlExample.java URL_ROOT LANGUAGES DOC_ID...");
            System.exit(2);
        }
        URLBuilder builder = new URLBuilder(args[0], "v1.0");
        Map<String, Object> parameters = builder.createParameterObject(args[1]);
        for (int i = 2; i < args.length; i++) {
            // The flag is true only for the first id.
            builder.addDocument(parameters, args[i], null, null, i == 2, false, null);
        }
        System.out.println(builder.build(parameters, null, null));
    }
}

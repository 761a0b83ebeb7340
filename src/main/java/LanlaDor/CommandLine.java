package LanlaDor;

import java.util.Locale;

/** Reads the program's arguments and runs the console mode. */
public final class CommandLine {
    public static final String NODE_ID = "nodeid";
    public static final String HELP_INFO = "helpinfo";
    public static final String VERSION = "version";
    public static final String STDIO = "stdio";

    private CommandLine() {}

    /**
     * "-name" or "--name" is an option (any case); the next argument is its value unless it starts with
     * '-'; "--name=value" gives the value too. Other arguments are positional. Unknown names are kept.
     */
    public static CommandLineArgs parse(String[] args) {
        CommandLineArgs result = new CommandLineArgs();
        for (int i = 0; args != null && i < args.length; i++) {
            // A lone "-" is positional, as is anything not starting with '-'.
            if (!args[i].startsWith("-") || args[i].length() == 1) {
                result.positional().add(args[i]);
                continue;
            }
            // At most two dashes are removed: "---x" gives the name "-x".
            String name = args[i].replaceFirst("^--?", "");
            String value = null;
            // The split is at the first '=': "--a=b=c" gives name a and value "b=c", and "-a="
            // gives an empty value.
            if (name.contains("=")) {
                value = name.substring(name.indexOf('=') + 1);
                name = name.substring(0, name.indexOf('='));
            } else if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                value = args[++i];
            }
            // Only the name is lower-cased; the value keeps its case. An option with no value is
            // stored as null.
            result.add(name.toLowerCase(Locale.ROOT), value);
        }
        return result;
    }

    /** Prints the title, then the usage for -help, else hands the arguments to the runner. */
    public static void run(ConsoleRunner runner, CommandLineArgs args, String title) throws Exception {
        System.out.println(title);
        // has() lower-cases its argument, so "-HELP" works as well.
        if (args.has("help") || args.has("?")) {
            System.out.println("Usage: java -jar cdata.jdbc.json.jar [--version | --helpinfo | --nodeid | --stdio]\n"
                    + "       java -jar cdata.jdbc.json.jar [-connect <connection string>] [-<property> <value>]... -query <sql>...\n"
                    + "With no arguments the connection window opens.");
            return;
        }
        runner.run(args);
    }
}

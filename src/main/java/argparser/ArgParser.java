package argparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses command line style arguments into holder objects.
 * <p>
 * An option is described by a spec <code>"-name[,-alias] %conv [{v1,v2}] [#help]"</code>:
 * <ul>
 * <li><code>%s</code>: a string value, stored into a {@link StringHolder}</li>
 * <li><code>%d</code>: an integer value, stored into an {@link IntHolder} (or a {@link LongHolder})</li>
 * <li><code>%v</code>: a flag without value, setting a {@link BooleanHolder} to true</li>
 * </ul>
 * The optional <code>{v1,v2}</code> lists the values allowed. The value of an option is the
 * next argument.
 */
public class ArgParser {
    private static final Logger logger = LoggerFactory.getLogger(ArgParser.class);

    /**
     * One registered option: names are matched exactly against whole arguments, and a null range
     * means any value is accepted.
     */
    private static class Option {
        String[] names;
        char conv;
        List<String> range;
        Object holder;
    }

    private final String synopsis;
    private final List<Option> options = new ArrayList<>();

    /**
     * @param synopsis short description of the command, used in messages
     */
    public ArgParser(String synopsis) {
        this.synopsis = synopsis;
    }

    /**
     * Adds an option.
     * @param spec   such as "-t %s #table name" or "-imp %s {fr,bk} #imp"
     * @param holder receives the value: StringHolder for %s, IntHolder or LongHolder for %d,
     *               BooleanHolder for %v
     * @throws IllegalArgumentException if the spec is malformed or the holder does not fit
     */
    public void addOption(String spec, Object holder) {
        Option opt = new Option();
        String s = spec;
        // The help text is cut off first, so a '{', '%' or ',' inside it is never read as part of
        // the spec.
        int hash = s.indexOf('#');
        if (hash >= 0) {
            // the help text is not kept: nothing shows it
            s = s.substring(0, hash);
        }
        // Only the first {...} is read and each value is trimmed, so "{fr, bk}" allows "fr" and
        // "bk". The list is removed before '%' is looked for.
        int brace = s.indexOf('{');
        if (brace >= 0) {
            int end = s.indexOf('}', brace);
            if (end < 0) {
                throw new IllegalArgumentException("Missing '}' in spec: " + spec);
            }
            opt.range = new ArrayList<>();
            for (String v : s.substring(brace + 1, end).split(",")) {
                opt.range.add(v.trim());
            }
            s = s.substring(0, brace) + s.substring(end + 1);
        }
        // The conversion is the single character after the first '%'; anything after it is
        // ignored.
        int pct = s.indexOf('%');
        if (pct < 0 || pct + 1 >= s.length()) {
            throw new IllegalArgumentException("Missing conversion in spec: " + spec);
        }
        opt.conv = s.charAt(pct + 1);
        String names = s.substring(0, pct).trim();
        if (names.length() == 0) {
            throw new IllegalArgumentException("Missing option name in spec: " + spec);
        }
        // Names are split on commas with optional spaces: "-t , -table" gives "-t" and "-table".
        // Without a comma, "-t -table" stays one name.
        opt.names = names.split("\\s*,\\s*");
        boolean fits;
        switch (opt.conv) {
        case 's':
            fits = holder instanceof StringHolder;
            break;
        case 'd':
            fits = holder instanceof IntHolder || holder instanceof LongHolder;
            break;
        case 'v':
            fits = holder instanceof BooleanHolder;
            break;
        default:
            throw new IllegalArgumentException("Unsupported conversion %" + opt.conv + " in spec: " + spec);
        }
        // A null holder fails every instanceof test and is rejected here.
        if (!fits) {
            throw new IllegalArgumentException("Holder " + (holder == null ? "null" : holder.getClass().getName())
                    + " does not fit %" + opt.conv + " in spec: " + spec);
        }
        opt.holder = holder;
        options.add(opt);
    }

    /**
     * Matches the arguments from idx on against the options, storing the values into the holders.
     * Arguments that are no option are returned. An option with a missing or wrong value ends
     * the matching (it is logged), leaving the rest unmatched and unreturned.
     * Empty arguments (from splitting on single spaces) are skipped.
     * @param exitFlags unused (the program is never exited)
     * @return the arguments that are no option, in order, or null if there are none
     */
    public String[] matchAllArgs(String[] args, int idx, int exitFlags) {
        // Unmatched arguments are kept in their original order.
        List<String> unmatched = new ArrayList<>();
        int i = idx;
        try {
            // A null args array matches nothing and returns null.
            while (args != null && i < args.length) {
                String arg = args[i];
                i++;
                // Null and empty arguments are skipped, both here as options and below as values.
                if (arg == null || arg.length() == 0) {
                    continue;
                }
                Option opt = find(arg);
                if (opt == null) {
                    unmatched.add(arg);
                    continue;
                }
                // A %v flag never consumes the next argument.
                if (opt.conv == 'v') {
                    ((BooleanHolder) opt.holder).value = true;
                    continue;
                }
                // Empty arguments between an option and its value are skipped, so "-t", "", "x"
                // sets -t to "x".
                while (i < args.length && (args[i] == null || args[i].length() == 0)) {
                    i++;
                }
                if (i >= args.length) {
                    // This is caught below. Holders set before this point keep their values.
                    throw new ArgParseException(arg, "requires a value");
                }
                String value = args[i];
                i++;
                // The range test is exact and case-sensitive, on the value before trimming.
                if (opt.range != null && !opt.range.contains(value)) {
                    throw new ArgParseException(arg, "value '" + value + "' not in " + opt.range);
                }
                if (opt.conv == 's') {
                    ((StringHolder) opt.holder).value = value;
                } else {
                    // Only the numeric value is trimmed, so " 12" parses as 12.
                    try {
                        if (opt.holder instanceof IntHolder) {
                            ((IntHolder) opt.holder).value = Integer.parseInt(value.trim());
                        } else {
                            ((LongHolder) opt.holder).value = Long.parseLong(value.trim());
                        }
                    } catch (NumberFormatException e) {
                        throw new ArgParseException(arg, "malformed integer '" + value + "'");
                    }
                }
            }
        } catch (ArgParseException e) {
            // Only ArgParseException is caught and logged. The arguments after the failing option
            // are neither matched nor returned.
            logger.warn("{}: {} (args {})", synopsis, e.getMessage(), Arrays.toString(args));
        }
        // Returns null rather than an empty array when every argument matched.
        return unmatched.isEmpty() ? null : unmatched.toArray(new String[0]);
    }

    /**
     * The first registered option with that name wins, so a name added twice always fills the
     * earlier holder.
     */
    private Option find(String arg) {
        for (Option opt : options) {
            for (String name : opt.names) {
                if (name.equals(arg)) {
                    return opt;
                }
            }
        }
        return null;
    }
}

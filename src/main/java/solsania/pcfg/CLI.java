/*
 * Dispatches a command line to one of four programs: the first argument picks parse, generate,
 * validate or submit, and every later argument is passed on unchanged.
 */
package solsania.pcfg;

import java.util.Arrays;

/**
 * A simple command line interface for other entry points into this project.
 */
public class CLI {

    private static void printHelp() {
        System.err.println("usage:\tjava -jar pcfg.jar <program> <arg1> <arg2> ...");
        System.err.println("programs:\n\tparse\n\tgenerate\n\tvalidate\n\tsubmit");
        System.err.println("help:\tjava -jar pcfg.jar <program> -h");
    }

    public static void main(String[] args) {
        // Without a program name there is nothing to dispatch, so help is printed and the process
        // exits before args[0] is read.
        if (args.length < 1) {
            printHelp();
            System.exit(0);
        }

        String program = args[0];
        // When only the program name is given, this is an empty array.
        String[] programArgs = Arrays.copyOfRange(args, 1, args.length);

        if (program.equals("parse")) {
            PCFGParser.run(programArgs);
        } else if (program.equals("generate")) {
            PCFGGenerator.run(programArgs);
        } else if (program.equals("validate")) {
            ValidateGrammar.run(programArgs);
        } else if (program.equals("submit")) {
            Submit.main(programArgs);
        } else {
            System.err.println("[ERROR]\t[CLI]\tunknown program name: " + program);
            printHelp();
        }
    }

}

/*
 * Starts an external program with the executable as the first command element, followed by the
 * arguments in the order they were added, using Runtime.exec.
 */
package se.tortevio.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessExecutor {

    String        executable;
    List<String> argList;

    public ProcessExecutor(String executable) {
        this.executable = executable;
        argList = new ArrayList<String>();
    }

    public void addArg(String arg) {
        argList.add(arg);
    }

    public void setArg(List<String> argList) {
        this.argList = argList;
    }

    public Process execute() throws IOException {
        // The executable is inserted into the argument list itself, so a list passed to setArg is
        // changed in place.
        argList.add(0, executable);
        Process process = Runtime.getRuntime().exec(argList.toArray(new String[0]));
        return process;
    }
}

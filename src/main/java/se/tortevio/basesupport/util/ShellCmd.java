package se.tortevio.basesupport.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

public class ShellCmd {
	
	public static final int RETURN_INTERNAL_ERROR = -1;
	
	/**
	 * Picked by the operating system name prefix. With singleCommand the "/c" or "-c" flag runs
	 * the next argument as one command line; otherwise the shell reads its commands from standard
	 * input.
	 */
	private static String[] getShell(boolean singleCommand) {
		String os = SystemProperties.getOperatingSystem();
        if (os.startsWith("Windows")) {
            return singleCommand ? new String[] {"cmd", "/c"} : new String[] {"cmd"};
        } else {
            return singleCommand ? new String[] {"/bin/bash", "-c"} : new String[] {"/bin/bash"};
        }
	}
	
	/**
	 * Execute a command line operation. Always waits for end of execution. 
	 * Output result direct to user in callback functions. Returns the result value from execution.
	 * Security check: All commands is run with same rights as runtime process and 
	 * application could affect system. 
	 * 
	 * @param cmd Command to run
	 * @param workingDir Working directory.
	 * @param console Result output object. 
	 * @return the exit value of the process, or RETURN_INTERNAL_ERROR on failure
	 */
	public static int execOneCmd(String[] cmd, File workingDir, InstallConsole console){
		Process proc = null;
		StreamPumper outpump = null;
		StreamPumper errpump = null;

	    PrintWriter out = null;
		
		try {
		    // The array runs directly, without a shell, so pipes and redirection work only if cmd
		    // itself starts one. A null workingDir means the directory of this process.
		    proc = Runtime.getRuntime().exec(cmd, null, workingDir);

		    // Both streams are drained on their own threads. A child that fills an unread pipe
		    // blocks, and waitFor would then never return.
		    outpump = new StreamPumper(proc.getInputStream(), console);
		    errpump = new ErrorStreamPumper(proc.getErrorStream(), console);
		    outpump.start();
	        errpump.start();			
            proc.waitFor();
            // Joining after waitFor lets every output line reach the console before the exit value
            // is reported.
            outpump.join();
            errpump.join();
            
		    int returnValue = proc.exitValue();
		    console.info("Resultvalue: " + returnValue);
		    return returnValue;
			
		} catch (InterruptedException ex) {
            console.error(ex.getMessage());
		} catch (IOException ex) {
		    console.error(ex.getMessage());
		} finally {
            if (proc != null) {
                // Has no effect after a normal exit. After an exception it stops the process.
                proc.destroy();
                proc = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
		}
        return RETURN_INTERNAL_ERROR;		
	}
	
	/**
	 * Execute multiple command lines in a shell. An "exit" line is appended if missing. 
	 * Always waits for end of execution. 
	 * Output result direct to user in callback functions. Returns the result value from execution.
	 * Security check: All commands is run with same rights as runtime process and 
	 * application could affect system. 
	 * 
	 * @param commands Command lines to run
	 * @param workingDir Working directory.
	 * @param console Result output object. 
	 * @return the exit value of the shell, or RETURN_INTERNAL_ERROR on failure
	 */
	public static int execCommands(List<String> commands, File workingDir, final InstallConsole console){
		Process proc = null;
		StreamPumper outpump = null;
		StreamPumper errpump = null;

	    PrintWriter out = null;
		
	    // commands must be non-empty and modifiable. An empty list throws
	    // IndexOutOfBoundsException, and "exit" is added to the caller's own list. Without a final
	    // exit the shell keeps waiting for input, and waitFor never returns.
	    if (!commands.get(commands.size() - 1).startsWith("exit"))
	        commands.add("exit");

	    try {
		    proc = Runtime.getRuntime().exec(getShell(false), null, workingDir);

		    out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proc.getOutputStream())), true);
		    outpump = new StreamPumper(proc.getInputStream(), console);
		    errpump = new ErrorStreamPumper(proc.getErrorStream(), console);
		    outpump.start();
	        errpump.start();

	        for(String cmd : commands) {
		        if (out != null) out.println(cmd);
	        }
            proc.waitFor();
            outpump.join();
            errpump.join();
            return proc.exitValue();
		} catch (InterruptedException ex) {
            console.error(ex.getMessage());
		} catch (IOException ex) {
		    console.error(ex.getMessage());
		} finally {
            if (proc != null) {
                proc.destroy();
                proc = null;
            }
            if (out != null) {
                out.close();
                out = null;
            }
		}
        return RETURN_INTERNAL_ERROR;
	}

	@Getter @EqualsAndHashCode @ToString @AllArgsConstructor(access = AccessLevel.PROTECTED)
    public static class ShellCmdResult {
	    private final String stdOut;
	    private final String stdErr;
	    private int exitValue = 0;
	 }
	  
    /**
     * Copies one stream to the console line by line until end of stream, using the platform
     * default charset. A read error is logged and ends the copy.
     */
    private static class StreamPumper extends Thread
    {
        protected InputStream is;
        protected InstallConsole os;
	    
        protected StreamPumper(InputStream is, InstallConsole os)
        {
            this.is = is;
            this.os = os;
        }
        
        public void run()
        {
            try{
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            String line=null;
	            while ( (line = br.readLine()) != null) {
	                print(line);
	            }
            } catch (IOException ioe) {
                Logger.getLogger(PricerServiceUtil.class.getName()).log(Level.SEVERE, "", ioe);
            }
        }
        protected void print(String msg) {
        	os.info(msg);
        }
    }

    /**
     * Lines from standard error go to console.error. Their order relative to standard output lines
     * is not kept.
     */
    private static class ErrorStreamPumper extends StreamPumper
    {

		protected ErrorStreamPumper(InputStream is, InstallConsole os) {
			super(is, os);
		}
		
        protected void print(String msg) {
            os.error(msg);
        }
    }    
}

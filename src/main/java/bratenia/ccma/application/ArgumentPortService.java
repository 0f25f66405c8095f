package bratenia.ccma.application;

import bratenia.ccma.application.launcher.commands.CommandParser;
import bratenia.ccma.application.launcher.LaunchTask;
import bratenia.utils.StringUtils2;
import bratenia.utils.extension.FileUtils;
import bratenia.utils.fxthread.NamedThread;
import bratenia.utils.fxthread.ThreadUtils;
import bratenia.utils.log.Log;

import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Deque;
import java.util.List;

/**
 * Package-scope static class that allows JVMs to communicate using command line args.  The running app
 * starts a thread that listens on a local socket for messages; its port is written to the lockfile.  Messages
 * are sent when one JVM starts up and another is already running.
 *
 */
final class ArgumentPortService {

    /**
     * Non-null only while this JVM owns the lockfile and is listening; stopServer depends on it to
     * tell whether the service was started.
     */
    private static ServerSocket serverSocket = null;
    /**
     * Lock on byte 0 of the lockfile, held for the life of the server; holding it marks this JVM
     * as the primary instance.
     */
    private static FileLock fileLock = null;
    /**
     * Guarded by pendingArgs. While false, incoming command lines are queued instead of run.
     */
    private static boolean processing = false;
    private static Deque<String> pendingArgs = Lists.newLinkedList();

    private ArgumentPortService() {
        throw new IllegalArgumentException();
    }

    public static boolean forwardArguments(String[] args) {
        if (args == null)
            throw new IllegalArgumentException();
        boolean success = false;

        // Stays -1 when there is no lockfile or its port text can't be read or parsed; no
        // connection is attempted then.
        int port = -1;
        Path lockPath = AppPaths.getLockFile();
        if (Files.exists(lockPath)) {
            try (FileChannel fileChannel = FileChannel.open(lockPath, StandardOpenOption.READ)) {
                // Lockfile layout: bytes 0-2 are lock regions, and the port number is written as
                // text from offset 3. Zero bytes left in the 64-byte buffer are removed by trim().
                ByteBuffer buff = ByteBuffer.allocate(64);
                fileChannel.read(buff, 3);
                String portStr = new String(buff.array()).trim();

                //parse the port number
                if (portStr != null) {
                    try {
                        port = Integer.parseInt(portStr);
                    } catch (NumberFormatException numE) {
                        Log.logObject("ERROR: corrupt lockfile.  Ignoring it.");
                    }
                }
            } catch (IOException e) {
                Log.logObject("Warning: couldn't read lockfile. Ignoring it.");
            }
        }

        //we got the port ok
        if (port != -1) {
            //open a socket
            try {
                // Connects on the loopback address only, matching the address the server socket is
                // bound to.
                Socket socket = new Socket(InetAddress.getByName(null), port);
                OutputStream out = socket.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out);
                BufferedWriter bufferedWriter = new BufferedWriter(writer);
                StringBuffer buff = new StringBuffer();
                // Joins the arguments with spaces and quotes any that contain a space, e.g. ["-x",
                // "my file"] becomes -x "my file".
                for (String arg : args) {
                    boolean wrap = arg.indexOf(' ') != -1;
                    if (wrap) {
                        buff.append('"');
                        buff.append(arg);
                        buff.append('"');
                    } else buff.append(arg);
                    buff.append(" ");
                }
                bufferedWriter.write(buff.toString().trim());
                bufferedWriter.flush();
                bufferedWriter.close();
                socket.close();
                success = true;
            } catch (Exception e) {
                Log.logObject("Warning: found lockfile but can't connect to other JVM");
                // A refused connection is expected when the lockfile is stale, so only other
                // failures get a stack trace.
                if (!(e instanceof ConnectException))
                    Log.printThrowable(e);
            }
        }

        return success;
    }

    /**
     * Tries to become the primary instance: lock the lockfile, open a loopback server socket, then
     * publish its port. Returns false if another JVM holds the lock or any step fails, and in that
     * case this JVM should forward its arguments instead.
     */
    public static boolean startServer() {
        boolean success = true;

        Path lockFile = AppPaths.getLockFile();
        FileChannel fileChannel = null;
        FileLock lockFileWriteLock = null;

        //open and lock the lockfile
        if (success) {

            //open the file channel
            try {
                fileChannel = FileChannel.open(lockFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                lockFile.toFile().deleteOnExit();

                //try to get a write lock
                fileLock = fileChannel.tryLock(0, 1, false);
                if (fileLock != null) {

                    //try to acquire the initialization lock.  We should be able to do that easily.  Otherwise
                    //something is hogging it.
                    lockFileWriteLock = fileChannel.tryLock(1, 2, false);
                    if (lockFileWriteLock == null)
                        Log.logObject("WARNING: acquired write lock for lockfile but unable to aquire initialization lock");

                } else {
                    //unable to get lock.  Looks like JVM 1 is there, but not serving on port yet (or its gone AWOL).
                    //wait up to 500 millis for JVM 1 to open port for business.
                    for (int i = 0; i < 5; i++) {
                        ThreadUtils.sleep(100);
                        FileLock tempLock = fileChannel.tryLock(1, 2, false);
                        if (tempLock != null)
                            break;
                    }
                    success = false;
                }

            } catch (Exception e) {
                Log.logObjectWithThrowable("ERROR: couldn't start argument port server.  Lockfile was locked.", e);
                success = false;
            }
        }

        //now start server socket and listen for connections
        if (success) {
            serverSocket = createServerSocket();
            if (serverSocket == null) {
                success = false;
                Log.logObject("Couldn't create server socket for ArgumentPortService.");
            }
        }

        //write port number to the lockfile
        if (success) {
            try {
                ByteBuffer buff = ByteBuffer.wrap((serverSocket.getLocalPort() + "").getBytes());
                // Drops any port left by an earlier run before writing the new one at offset 3.
                fileChannel.truncate(0);
                fileChannel.write(buff, 3);
                fileChannel.force(true);
                // Released only after force(), so a JVM waiting on byte 1 never reads a
                // half-written port.
                lockFileWriteLock.release();
            } catch (Exception e) {
                Log.logObjectWithThrowable("ERROR: couldn't initialize lockfile: ", e);
            }
        }

        // On any failure, nothing remains listening.
        if (!success) {
            try {
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                Log.printThrowable(e);
            }
            serverSocket = null;
        }

        return success;
    }

    /*
    Sets processing flag to 'on', and kicks off commands that come in.  If any came in between, they'll still be in the
    pending queue and we'll process them too, unless clear is set.
     */
    public static void activate(final boolean clear) {
        new NamedThread("ArgumentPortServiceActivator") {
            @Override
            public void run() {
                //enable processing and purge from args
                synchronized (pendingArgs) {

                    if (processing) {
                        // Once processing is on, the listener never queues anything, so the queue
                        // must be empty here.
                        assert pendingArgs.isEmpty();
                    } else {
                        processing = true;
                        if (clear) {
                            pendingArgs.clear();
                        }

                        //run the queued commands in arrival order
                        while (!pendingArgs.isEmpty()) {
                            runArguments(pendingArgs.removeFirst());
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Throws if startServer never succeeded. Closing the socket first ends the listener thread.
     * The lock is released before the lockfile is deleted.
     */
    public static boolean stopServer() {
        boolean wasStopped = true;

        if (serverSocket == null)
            throw new IllegalArgumentException("Can't shut down ArgumentPortService, because it was never started");

        try {
            serverSocket.close();
            fileLock.release();
            fileLock.channel().close();
            fileLock = null;
            FileUtils.delete(AppPaths.getLockFile());

        } catch (Exception e) {
            wasStopped = false;
            Log.logObject("WARNING: couldn't release lockfile: " + e);
        }

        return wasStopped;
    }

    /**
     * Listens on the server socket for incoming command lines.  If processing is already on, runs them; otherwise
     * sticks them in the pending queue.
     */
    private static class ArgumentPortListener extends NamedThread {
        private final ServerSocket serverSocket;

        /**
         * Starts itself as a daemon, so it never keeps the JVM alive on its own.
         */
        public ArgumentPortListener(ServerSocket serverSocket) {
            super("ArgumentPortService");
            if (serverSocket == null)
                throw new IllegalArgumentException();
            this.serverSocket = serverSocket;

            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            boolean stop = false;
            while (!stop) {
                try {
                    // One connection carries one whole command line. The text is read until the
                    // sender closes its side.
                    Socket clientSocket = serverSocket.accept();
                    InputStream in = clientSocket.getInputStream();
                    final InputStreamReader reader = new InputStreamReader(in);
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    StringWriter line = new StringWriter();
                    FileUtils.copy(bufferedReader, line, 128);

                    String cmdLine = line.toString();
                    // Commands run on this thread while the lock is held, so the next connection
                    // isn't accepted until they finish launching.
                    synchronized (pendingArgs) {

                        //if GUI is up, run the commands.  Otherwise arm them to run later
                        if (processing)
                            runArguments(cmdLine);
                        else
                            pendingArgs.addLast(cmdLine);
                    }

                } catch (SocketException socketE) {
                    //a closed server socket ends the listener
                    stop = serverSocket.isClosed();
                } catch (Throwable t) {
                    Log.logObjectWithThrowable("Error in ArgumentPortService.", t);
                }
            }

            Log.logObject("ArgumentPortService thread has stopped.");
        }
    }

    private static ServerSocket createServerSocket() {
        ServerSocket serverSocket = null;
        try {
            // Port 0 lets the OS pick a free port; the real port is read back by startServer.
            // Backlog is 50 and the bind is to loopback only.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName(null));
            new ArgumentPortListener(serverSocket);
        } catch (Exception e) {
            Log.logObjectWithThrowable("ERROR: couldn't create ArgumentPortService server socket!", e);
            if (serverSocket != null)
                try {
                    serverSocket.close();
                } catch (IOException e1) {
                    Log.printThrowable(e1);
                }
            serverSocket = null;
        }

        return serverSocket;
    }

    /* 
    static API methods that coordinate with ArgumentPortListener thread 
     */
    private static void runArguments(String commandLine) {

        // Blank command lines are ignored; an unparseable one is logged and nothing is launched.
        if (!StringUtils2.isBlank(commandLine)) {

            List<LaunchTask> tasks = CommandParser.parseCommands(commandLine);
            Log.logObject("[apservice commandline: '" + commandLine + "']");
            if (tasks != null) {
                for (LaunchTask task : tasks) {
                    task.schedule();
                }
            } else {
                Log.logObject("WARNING: couldn't parse apservice args: " + commandLine);
            }
        }
    }
}

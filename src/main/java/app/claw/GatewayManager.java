package app.claw;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.dispatch.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayManager {
    public final Context appContext;
    public final boolean rootMode;
    public final FloofClawRunner helper;

    public GatewayManager(Context context, boolean rootMode) {
        this.appContext = context.getApplicationContext();
        this.rootMode = rootMode;
        helper = new FloofClawRunner(appContext, false);
    }

    public final void release() {
        helper.stopProcess();
    }

    public final ClawStatus execute(LifecycleAction action) throws IOException {
        switch (action) {
            case START:
                if (rootMode) {
                    RuntimeDeployer.deployRuntime(appContext);
                } else {
                    ConfigManager.validateConfigDir(RuntimeDeployer.fclawHome(appContext));
                }
                return startGateway(fetchStatus());
            case STOP:
                stopOrphans();
                ClawStatus stopped = currentStatus();
                if (stopped.running) {
                    throw new IOException("CLAW_GATEWAY_STOP_UNVERIFIED");
                }
                return stopped;
            case RESTART:
                stopOrphans();
                ClawStatus before = currentStatus();
                if (before.running) {
                    throw new IOException("CLAW_GATEWAY_STOP_UNVERIFIED");
                }
                if (rootMode) {
                    RuntimeDeployer.deployRuntime(appContext);
                } else {
                    ConfigManager.validateConfigDir(RuntimeDeployer.fclawHome(appContext));
                }
                return startGateway(before);
        }
        throw new IOException("FLOOFCLAW_GATEWAY_COMMAND_INVALID");
    }

    // Polls until the gateway reaches the state the action expects, or the supervisor reports a failure.
    public final ClawStatus awaitGatewayState(LifecycleAction action, long previousPid, long intentGeneration) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45L);
        ClawStateStore store = new ClawStateStore(appContext, 1);
        while (true) {
            SupervisionState state = store.getSupervision();
            String failureCode = state.failure;
            if (state.revision != intentGeneration) {
                throw new IOException("CLAW_SUPERVISION_INTENT_CHANGED");
            }
            IOException lastError;
            try {
                ClawStatus current = fetchStatus();
                boolean healthy = current.isHealthy();
                boolean reached;
                switch (action) {
                    case START:
                        reached = healthy;
                        break;
                    case STOP:
                        reached = !current.running;
                        break;
                    case RESTART:
                        reached = healthy && current.pid != previousPid;
                        break;
                    default:
                        reached = false;
                        break;
                }
                if (reached) {
                    return current;
                }
                lastError = null;
            } catch (IOException error) {
                lastError = error;
            }
            if ("CLAW_GATEWAY_RESTART_EXHAUSTED".equals(failureCode) || "FLOOFCLAW_START_CONFIG_INVALID".equals(failureCode)) {
                throw supervisionFailure(state);
            }
            if (System.nanoTime() >= deadline) {
                SupervisionState latest = store.getSupervision();
                if (!latest.failure.isEmpty()) {
                    throw supervisionFailure(latest);
                }
                if (lastError != null) {
                    throw new IOException("CLAW_GATEWAY_WAIT_TIMEOUT", lastError);
                }
                throw new IOException("CLAW_GATEWAY_WAIT_TIMEOUT");
            }
            try {
                Thread.sleep(250L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("CLAW_GATEWAY_WAIT_INTERRUPTED", error);
            }
        }
    }

    public static IOException supervisionFailure(SupervisionState state) {
        String detail = state.detail;
        String code = state.failure;
        String trimmed = detail == null ? "" : detail.trim();
        return new IOException(!trimmed.isEmpty() ? trimmed.startsWith(code + ":") ? trimmed : code + ": " + trimmed : code);
    }

    public final ClawStatus fetchStatus() throws IOException {
        String output = helper.run(Arrays.asList("gateway", "status", "-a"), null, 15L, 1048576).text;
        String loopId = readLoopId();
        String logTail = readLogTail();
        JSONObject root;
        try {
            root = new JSONObject(output);
            JSONObject gateway = root.getJSONObject("gateway");
            JSONObject runs = root.optJSONObject("runs");
            JSONObject jobs = root.optJSONObject("jobs");
            JSONObject reactor = root.optJSONObject("reactor");
            boolean running = gateway.optBoolean("running", false);
            long pid = gateway.optLong("pid", 0L);
            int activeRuns = runs == null ? 0 : runs.optInt("active", 0);
            int activeJobs = jobs == null ? 0 : jobs.optInt("active", 0);
            long moduleErrors = reactor == null ? 0L : reactor.optLong("module_errors", 0L);
            String moduleFailure = moduleErrors > 0L ? "FLOOFCLAW_REACTOR_MODULE_ERRORS" : "";
            ClawStatus normal = new ClawStatus(running, pid, loopId, activeRuns, activeJobs, moduleErrors, moduleFailure, logTail, false);
            if (!normal.running){
                List<Integer> orphan = listGatewayPids();
                if(!orphan.isEmpty()){
                    return new ClawStatus(true,orphan.get(0),"",0,0,0,"FLOOFCLAW_GATEWAY_CONTROL_STATE_MISSING",logTail,true);
                }
            }
            return normal;
        } catch (JSONException error) {
            throw new IOException("FLOOFCLAW_GATEWAY_STATUS_INVALID", error);
        }
    }

    public final String readLoopId() throws IOException {
        java.io.File home = RuntimeDeployer.fclawHome(appContext);
        java.io.File controlFile = new java.io.File(home, ".fclaw/run/gateway.loop");
        String value = "";
        if (controlFile.isFile()) {
            value = readTail(256, controlFile).trim();
            if (!value.matches("[A-Za-z0-9._+-]{1,96}")) {
                throw new IOException("FLOOFCLAW_GATEWAY_LOOP_INVALID");
            }
        }
        return value;
    }

    public final ClawStatus currentStatus() throws IOException {
        List<Integer> pids=listGatewayPids();
        boolean orphan=!pids.isEmpty();
        long pid=orphan?pids.get(0):0L;
        String loop="";
        try{loop=readLoopId();}catch(IOException ignored){}
        String log="";
        try{log=readLogTail();}catch(IOException ignored){}
        return new ClawStatus(orphan,pid,loop,0,0,0,orphan?"FLOOFCLAW_GATEWAY_CONTROL_STATE_MISSING":"",
                log,orphan);
    }

    public final String readLogTail() throws IOException {
        java.io.File file = new java.io.File(RuntimeDeployer.fclawHome(appContext), "workspace/logs/gateway.log");
        String value = "";
        if (file.isFile()) {
            value = readTail(24 * 1024, file).trim();
            if (value.length() > 24 * 1024) {
                value = value.substring(value.length() - 24 * 1024);
            }
        }
        return value;
    }

    public final ClawStatus startGateway(ClawStatus before) throws IOException {
        if(before.isHealthy())return before;
        if(before.running)stopOrphans();
        List<String> arguments = Arrays.asList("gateway", "start");
        JsonParser result = helper.run(arguments, null,
                30L, 1048576);
        if (result.pos != 0) {
            ClawStatus afterFailure = fetchStatus();
            if (!afterFailure.isHealthy()) {
                String detail = result.text.trim();
                if (detail.length() > 800) {
                    detail = detail.substring(detail.length() - 800);
                }
                throw new IOException(detail.isEmpty() ? "FLOOFCLAW_GATEWAY_COMMAND_FAILED" : "FLOOFCLAW_GATEWAY_COMMAND_FAILED: " + detail);
            }
            return afterFailure;
        }
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        IOException lastError = null;
        while (true) {
            try {
                ClawStatus current = fetchStatus();
                if (current.isHealthy()) {
                    return current;
                }
                lastError = new IOException("CLAW_GATEWAY_HEALTH_INVALID");
            } catch (IOException error) {
                lastError = error;
            }
            if (System.nanoTime() >= deadline) {
                throw new IOException("CLAW_GATEWAY_START_WAIT_TIMEOUT", lastError);
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("CLAW_GATEWAY_START_WAIT_INTERRUPTED", error);
            }
        }
    }

    public final ArrayList<Integer> listGatewayPids() throws IOException {
        File[] proc = new File("/proc").listFiles();
        ArrayList<Integer> out = new ArrayList<>();
        if (proc == null) return out;
        File home = RuntimeDeployer.fclawHome(appContext).getCanonicalFile();
        for (File entry : proc) {
            if (!entry.getName().matches("[1-9][0-9]{0,9}")) continue;
            int pid;
            try{pid=Integer.parseInt(entry.getName());}catch(NumberFormatException e){continue;}
            if(pid==android.os.Process.myPid()||!isCurrentUserProcess(pid)||!isGatewayProcess(pid)||!hasCwd(pid,home))continue;
            out.add(pid);
        }
        out.sort(Integer::compare);
        return out;
    }

    public final boolean isGatewayOwned(int pid) throws IOException {
        File home=RuntimeDeployer.fclawHome(appContext).getCanonicalFile();
        return isCurrentUserProcess(pid)&&isGatewayProcess(pid)&&hasCwd(pid,home);
    }
    public static boolean hasCwd(int pid,File expected){try{File cwd=new File(Os.readlink("/proc/"+pid+"/cwd")).getCanonicalFile();return cwd.equals(expected);}catch(ErrnoException|IOException ignored){return false;}}
    public static boolean isGatewayProcess(int pid){File cmd=new File("/proc/"+pid+"/cmdline");if(!cmd.isFile())return false;try{String args=new String(readBounded(4096,cmd),StandardCharsets.UTF_8).replace('\u0000',' ').replaceAll("\\s+"," ").trim();return args.matches(".*(^| )gateway (start|run)($| ).*");}catch(IOException ignored){return false;}}
    public static boolean isCurrentUserProcess(int pid){File status=new File("/proc/"+pid+"/status");if(!status.isFile())return false;try{String text=new String(readBounded(32768,status),StandardCharsets.UTF_8);for(String line:text.split("\\n")){if(!line.startsWith("Uid:"))continue;String[] fields=line.substring(4).trim().split("\\s+");if(fields.length==0)return false;return Integer.parseInt(fields[0])==android.os.Process.myUid();}}catch(IOException|NumberFormatException ignored){}return false;}
    public final void stopOrphans()throws IOException{ArrayList<Integer>pids=listGatewayPids();for(int pid:pids){try{Os.kill(pid,OsConstants.SIGTERM);}catch(ErrnoException e){if(e.errno!=OsConstants.ESRCH)throw new IOException("FLOOFCLAW_ORPHAN_SIGNAL_FAILED",e);}}if(!waitForExit(pids,5000)){for(int pid:pids){if(isGatewayOwned(pid))try{Os.kill(pid,OsConstants.SIGKILL);}catch(ErrnoException e){if(e.errno!=OsConstants.ESRCH)throw new IOException("FLOOFCLAW_ORPHAN_SIGNAL_FAILED",e);}}if(!waitForExit(pids,2000))throw new IOException("FLOOFCLAW_ORPHAN_STOP_TIMEOUT");}}
    public final boolean waitForExit(ArrayList<Integer>pids,long ms)throws IOException{long end=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(ms);for(;;){boolean alive=false;for(int pid:pids)if(isGatewayOwned(pid)){alive=true;break;}if(!alive)return true;try{Thread.sleep(50);}catch(InterruptedException e){Thread.currentThread().interrupt();throw new IOException("FLOOFCLAW_ORPHAN_STOP_INTERRUPTED",e);}if(System.nanoTime()>=end)return false;}}
    public static byte[] readBounded(int max,File file)throws IOException{if(file.length()>max)throw new IOException("FLOOFCLAW_GATEWAY_FILE_INVALID");try(FileInputStream in=new FileInputStream(file)){byte[] buffer=new byte[max];int total=0;while(total<max){int read=in.read(buffer,total,max-total);if(read<0)break;total+=read;}return java.util.Arrays.copyOf(buffer,total);} }
    public static String readTail(int max,File file)throws IOException{long length=file.length();if(length<0||length>16777216L)throw new IOException("FLOOFCLAW_GATEWAY_FILE_INVALID");int size=(int)Math.min(length,max);byte[]buffer=new byte[size];try(FileInputStream in=new FileInputStream(file)){long skip=length-size;while(skip>0){long n=in.skip(skip);if(n<=0){if(in.read()<0)throw new IOException("FLOOFCLAW_GATEWAY_FILE_TRUNCATED");n=1;}skip-=n;}int total=0;while(total<size){int read=in.read(buffer,total,size-total);if(read<0)throw new IOException("FLOOFCLAW_GATEWAY_FILE_TRUNCATED");total+=read;}}return new String(buffer,StandardCharsets.UTF_8);}
}

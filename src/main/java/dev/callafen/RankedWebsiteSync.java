/*
 * Delivers queued competitive-ledger events to a website endpoint as HMAC-signed JSON POSTs, one
 * event at a time, on a single daemon worker that polls once a second. The constructor reads
 * ranked-sync.yml, decides whether syncing is enabled, starts that poller and, unless alerts are
 * disabled, a main-thread health monitor that warns permitted players. Worker and main thread
 * share only the volatile transport status, the check summary and the closed flag, while health()
 * guards its own head-tracking fields with the object lock. Commands enter through command(),
 * which reports status, queues connection checks, snapshots or retries, and applies staff Elo
 * adjustments. close() must be called to stop both background activities.
 */
package dev.callafen;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.scheduler.BukkitTask;

/**
 * Owns a worker thread and, when alerts are enabled, a repeating Bukkit task; both keep running
 * until close().
 */
final class RankedWebsiteSync implements AutoCloseable {
    private final CallaFenPlugin plugin; private final CompetitiveLedger ledger;
    /**
     * A single daemon thread runs every send, manual retry and connection check in turn. Only one
     * request is in flight at a time, so retryAt and the rejection counters need no locking, and
     * the thread does not keep the JVM alive.
     */
    private final ScheduledExecutorService worker=Executors.newSingleThreadScheduledExecutor(r->{Thread t=new Thread(r,"rift-ranked-sync");t.setDaemon(true);return t;});
    /**
     * Redirects are never followed, so a 3xx reply counts as a non-200 failure in send() and goes
     * into backoff instead of re-posting the signed body to another URL.
     */
    private final HttpClient http=HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(6)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * enabled is true only if the diagnostics accepted the configuration; setup keeps that verdict
     * so checkConnection can repeat its message.
     */
    private final String endpoint,secret; private final boolean enabled; private final RankedSyncDiagnostics.Result setup;
    String website(){
        try{URI uri=URI.create(endpoint);return uri.getScheme()+"://"+uri.getRawAuthority();}
        catch(RuntimeException invalid){return "https://leaderboard.example";}
    }
    /**
     * Hyphens are stripped, so the path ends in the 32 hex digits of the UUID.
     */
    String profileUrl(UUID player){return website()+"/player/"+player.toString().replace("-","");}
    /**
     * Point-in-time status; delayed is true only when something is pending and the head event's
     * age has reached alertDelayMillis.
     */
    record Health(boolean enabled,String status,int pending,int failures,long lastSuccessMillis,long oldestPendingAgeMillis,boolean delayed){}
    /**
     * checkRunning and nextCheckAt together allow one connection check at a time and no more than
     * one every 30 seconds.
     */
    private final AtomicBoolean checkRunning=new AtomicBoolean();
    private volatile long nextCheckAt;
    private volatile String checkSummary="Not checked this session";
    /**
     * Status, failure count and last success are replaced as one immutable value, so readers on
     * other threads never see a mix of old and new fields; a successful send resets failures to 0.
     */
    private record Transport(String status,int failures,long lastSuccessMillis){}
    private volatile Transport transport=new Transport("Not connected",0,0);
    /**
     * retryAt is the epoch millis before which send() skips its turn and is only touched on the
     * worker thread; closed is volatile because every queued task checks it.
     */
    private long retryAt; private volatile boolean closed;
    /**
     * Manual retries must pair acquire with complete, or the gate stays held.
     */
    private final RankedSyncHealth.RetryGate retryGate=new RankedSyncHealth.RetryGate();
    private final RankedSyncHealth.Alerts alerts; private final long alertDelayMillis; private final BukkitTask monitor;
    /**
     * observedHead and headSinceMillis remember which event heads the queue and since when,
     * guarded by health()'s lock; rejectedHead and rejectedCount count consecutive rejections of
     * one event on the worker thread.
     */
    private String observedHead; private long headSinceMillis; private String rejectedHead; private int rejectedCount;
    /**
     * The default file is copied out only when missing. Alert delay is clamped to 120 to 86400
     * seconds, so 30 becomes 120 and then 120000 ms; repeat is clamped to 300 to 86400. Only the
     * trimmed secret's length reaches the diagnostics. The monitor runs every 200 ticks after a
     * 200-tick start, and send() is scheduled with fixed delay, so a slow request postpones the
     * next attempt instead of stacking calls.
     */
    RankedWebsiteSync(CallaFenPlugin plugin,CompetitiveLedger ledger){this.plugin=plugin;this.ledger=ledger;File f=new File(plugin.getDataFolder(),"ranked-sync.yml");if(!f.exists())plugin.saveResource("ranked-sync.yml",false);YamlConfiguration c=YamlConfiguration.loadConfiguration(f);endpoint=c.getString("endpoint","https://leaderboard.example/api/ranked/sync");secret=c.getString("secret","").trim();setup=RankedSyncDiagnostics.configuration(c.getBoolean("enabled",false),endpoint,secret.length());enabled=setup.success();transport=new Transport(enabled?"Waiting to sync":setup.message(),0,0);if(!enabled)plugin.getLogger().warning("Rift Ranked: "+setup.message());alertDelayMillis=Math.max(120,Math.min(86400,c.getLong("alerts.delay-seconds",120)))*1000L;long repeatMillis=Math.max(300,Math.min(86400,c.getLong("alerts.repeat-seconds",300)))*1000L;alerts=new RankedSyncHealth.Alerts(alertDelayMillis,repeatMillis);monitor=c.getBoolean("alerts.enabled",true)?Bukkit.getScheduler().runTaskTimer(plugin,this::monitorHealth,200,200):null;worker.scheduleWithFixedDelay(this::send,1,1,TimeUnit.SECONDS);}
    // Sends the oldest queued event; on failure backs off exponentially, capped at five minutes.
    private void send(){if(closed||!enabled||System.currentTimeMillis()<retryAt)return;Map.Entry<String,String> event=ledger.pending();if(event==null)return;try{String ts=Long.toString(System.currentTimeMillis()),body=event.getValue();HttpRequest req=HttpRequest.newBuilder(URI.create(endpoint)).timeout(Duration.ofSeconds(15)).header("Content-Type","application/json").header("X-Rift-Server","callafen").header("X-Rift-Timestamp",ts).header("X-Rift-Signature",signature(secret,ts,body)).POST(HttpRequest.BodyPublishers.ofString(body,StandardCharsets.UTF_8)).build();HttpResponse<String> res=http.send(req,HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8),16_384));if(rejectedPermanently(event,res))return;if(res.statusCode()!=200||!Boolean.TRUE.equals(CompetitiveLedger.JSON.fromJson(res.body(),Map.class).get("ok")))throw new IOException("HTTP "+res.statusCode());ledger.acknowledge(event.getKey());retryAt=0;long now=System.currentTimeMillis();transport=new Transport("Synced at "+Instant.ofEpochMilli(now),0,now);}catch(InterruptedException interrupted){Thread.currentThread().interrupt();return;}catch(Exception e){Transport previous=transport;int failures=previous.failures()+1;long delay=Math.min(300L,2L<<Math.min(failures,7));retryAt=System.currentTimeMillis()+delay*1000L;String reason=e instanceof HttpTimeoutException?"request timed out":e.getMessage()!=null&&e.getMessage().matches("HTTP [0-9]{3}")?e.getMessage():e instanceof IOException?"connection or queue-write error":"invalid sync response";String status="Retry in "+delay+"s ("+reason+")";transport=new Transport(status,failures,previous.lastSuccessMillis());if(failures==1||failures%10==0)plugin.getLogger().warning("Ranked website sync: "+status+". Results remain in the persistent queue.");}}
    // After five consecutive 400/409 rejections of the same event, it is saved to a side file and dropped from the queue.
    private boolean rejectedPermanently(Map.Entry<String,String> event,HttpResponse<String> res) throws IOException{int status=res.statusCode();String body=res.body()==null?"":res.body();if((status!=400&&status!=409)||body.contains("Invalid event time")){rejectedHead=null;rejectedCount=0;return false;}if(event.getKey().equals(rejectedHead))rejectedCount++;else{rejectedHead=event.getKey();rejectedCount=1;}if(rejectedCount<5)return false;Map<String,Object> record=new LinkedHashMap<>();record.put("rejectedAt",Instant.now().toString());record.put("status",status);record.put("response",body);record.put("event",event.getValue());Files.writeString(plugin.getDataFolder().toPath().resolve("ranked-sync-rejected.jsonl"),CompetitiveLedger.JSON.toJson(record)+"\n",StandardCharsets.UTF_8,StandardOpenOption.CREATE,StandardOpenOption.APPEND);ledger.acknowledge(event.getKey());rejectedHead=null;rejectedCount=0;retryAt=0;plugin.getLogger().severe("Ranked website sync: the website rejected event "+event.getKey()+" (HTTP "+status+": "+body+"). Saved to ranked-sync-rejected.jsonl and skipped so later results can sync.");return true;}
    /**
     * Head and count are read under the ledger's lock so both describe the same moment. When the
     * head changes, its age starts at now, or earlier at its occurredAt if that parses, capped at
     * now so a future timestamp cannot give a negative age; any parse failure keeps now. Example:
     * head occurred 200 s ago with a 120 s delay gives oldest 200000 and delayed true. An empty
     * queue clears tracking and reports age 0.
     */
    synchronized Health health(){long now=System.currentTimeMillis();Map.Entry<String,String> event;int pending;synchronized(ledger){event=ledger.pending();pending=ledger.pendingCount();}if(event==null){observedHead=null;headSinceMillis=0;}else if(!event.getKey().equals(observedHead)){observedHead=event.getKey();headSinceMillis=now;try{JsonObject payload=CompetitiveLedger.JSON.fromJson(event.getValue(),JsonObject.class);headSinceMillis=Math.min(now,Instant.parse(payload.get("occurredAt").getAsString()).toEpochMilli());}catch(RuntimeException ignored){}}long oldest=event==null?0:Math.max(0,now-headSinceMillis);Transport transport=this.transport;return new Health(enabled,transport.status(),pending,transport.failures(),transport.lastSuccessMillis(),oldest,pending>0&&oldest>=alertDelayMillis);}
    /**
     * Fails when closed, disabled or the gate refuses. The queued task clears retryAt so send()
     * ignores the backoff, and the finally always releases the gate. The failure count is not
     * reset, so a failed manual retry lengthens the next backoff. If the executor is already shut
     * down, the gate is released at once.
     */
    boolean retry(){if(closed||!enabled||!retryGate.acquire(System.currentTimeMillis()))return false;try{worker.execute(()->{try{retryAt=0;send();}finally{retryGate.complete();}});return true;}catch(RejectedExecutionException closing){retryGate.complete();return false;}}
    String checkSummary(){return checkSummary;}
    /**
     * Disabled setups just echo the diagnostics message. nextCheckAt is set before queuing, so a
     * rejected or failed check still blocks another for 30 seconds. The probe body
     * {"schemaVersion":0} is signed exactly like real events but never touches the ledger; replies
     * are capped at 4096 bytes. checkRunning is cleared in finally before reporting. The reply
     * goes back on the main thread, re-finding the player by UUID and re-checking permission,
     * since they may have left meanwhile; console senders get the console. A plugin disable during
     * scheduling is swallowed.
     */
    void checkConnection(CommandSender sender){if(!sender.hasPermission("callafen.rankedsync")){sender.sendMessage("§cYou do not have permission.");return;}if(!enabled){checkSummary=setup.message();sender.sendMessage("§e"+checkSummary);return;}long now=System.currentTimeMillis();if(closed||now<nextCheckAt||!checkRunning.compareAndSet(false,true)){sender.sendMessage("§7A connection check is running or was requested within the last 30 seconds.");return;}nextCheckAt=now+30_000L;checkSummary="Checking connection…";UUID playerId=sender instanceof Player player?player.getUniqueId():null;sender.sendMessage("§dConnection check queued. This does not change rankings or clear pending results.");try{worker.execute(()->{RankedSyncDiagnostics.Result result;try{if(closed)return;String ts=Long.toString(System.currentTimeMillis()),body="{\"schemaVersion\":0}";HttpRequest req=HttpRequest.newBuilder(URI.create(endpoint)).timeout(Duration.ofSeconds(15)).header("Content-Type","application/json").header("X-Rift-Server","callafen").header("X-Rift-Timestamp",ts).header("X-Rift-Signature",signature(secret,ts,body)).POST(HttpRequest.BodyPublishers.ofString(body,StandardCharsets.UTF_8)).build();HttpResponse<String> res=http.send(req,HttpResponse.BodyHandlers.limiting(HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8),4096));result=RankedSyncDiagnostics.response(res.statusCode(),res.body());}catch(InterruptedException interrupted){Thread.currentThread().interrupt();return;}catch(HttpTimeoutException timeout){result=new RankedSyncDiagnostics.Result(false,"Connection timed out. Check the server's internet access and try again.");}catch(Exception failure){result=new RankedSyncDiagnostics.Result(false,"Could not verify the connection. Check the endpoint, internet access and hosting status.");}finally{checkRunning.set(false);}checkSummary=result.message();if(closed)return;String message=(result.success()?"§a":"§e")+result.message();try{Bukkit.getScheduler().runTask(plugin,()->{if(closed)return;if(playerId==null)Bukkit.getConsoleSender().sendMessage(message);else{Player recipient=Bukkit.getPlayer(playerId);if(recipient!=null&&recipient.hasPermission("callafen.rankedsync"))recipient.sendMessage(message);}});}catch(IllegalPluginAccessException closing){}});}catch(RejectedExecutionException closing){checkRunning.set(false);checkSummary="Server is shutting down; retry after restart.";sender.sendMessage("§7"+checkSummary);}}
    /**
     * Runs on the main thread; alerts.observe decides whether this sample warrants nothing, a
     * recovery notice or a delay warning. Age shows in whole seconds, e.g. 125400 ms prints 125s.
     * The clickable part runs retry when enabled, otherwise points to status.
     */
    private void monitorHealth(){if(closed)return;Health status=health();RankedSyncHealth.Notice notice=alerts.observe(System.currentTimeMillis(),status.pending(),status.oldestPendingAgeMillis());if(notice==RankedSyncHealth.Notice.NONE)return;Component message;if(notice==RankedSyncHealth.Notice.RECOVERED)message=Component.text("Rift Ranked: website sync recovered; all queued updates were delivered.",NamedTextColor.GREEN);else message=Component.text("Rift Ranked: "+status.pending()+" website update(s) waiting; oldest "+status.oldestPendingAgeMillis()/1000+"s. ",NamedTextColor.YELLOW).append(Component.text(status.enabled()?"[Retry now]":"[Check setup]",NamedTextColor.LIGHT_PURPLE).clickEvent(ClickEvent.runCommand(status.enabled()?"/ranksync retry":"/ranksync status")));for(Player player:Bukkit.getOnlinePlayers())if(player.hasPermission("callafen.rankedsync"))player.sendMessage(message);}
    /**
     * Keyed with the UTF-8 secret over timestamp, newline and body, so the timestamp header is
     * bound to the payload; output is 64 lowercase hex characters.
     */
    static String signature(String secret,String ts,String body) throws Exception{Mac mac=Mac.getInstance("HmacSHA256");mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8),"HmacSHA256"));return HexFormat.of().formatHex(mac.doFinal((ts+"\n"+body).getBytes(StandardCharsets.UTF_8)));}
    /**
     * Performance weight is clamped to 0..75 and tier step to at least 25. Generated thresholds
     * fill index 1 onward, e.g. base 1000 and step 100 give 1100, 1200 and so on, leaving index 0
     * as Rules created it. A tier-thresholds list replaces the whole array, possibly with another
     * length. validate() runs last so it sees final values.
     */
    static CompetitiveLedger.Rules rules(CallaFenPlugin plugin){CompetitiveLedger.Rules r=new CompetitiveLedger.Rules();FileConfiguration c=plugin.getConfig();r.placements=c.getInt("ranked.placements",5);r.kFactor=c.getInt("ranked.k-factor",32);r.performanceWeight=Math.max(0,Math.min(75,c.getInt("ranked.performance-weight",50)));int base=c.getInt("ranked.tier-base-elo",1000),step=Math.max(25,c.getInt("ranked.tier-step",100));for(int i=1;i<r.thresholds.length;i++)r.thresholds[i]=base+i*step;if(c.isList("ranked.tier-thresholds")){List<Integer> values=c.getIntegerList("ranked.tier-thresholds");r.thresholds=values.stream().mapToInt(Integer::intValue).toArray();}ConfigurationSection map=c.getConfigurationSection("ranked.website-kit-map");if(map!=null)for(String key:map.getKeys(false))r.kitMap.put(key,map.getString(key));r.validate();return r;}
    /**
     * Pairs every rated player's UUID with the server's known name before asking the ledger to
     * queue a full sync.
     */
    void snapshots() throws IOException{Map<UUID,String> names=new HashMap<>();for(UUID id:ledger.ratings().keySet())names.put(id,Bukkit.getOfflinePlayer(id).getName());ledger.syncAll(names);}
    /**
     * rankedelo needs the admin permission; every other command needs callafen.rankedsync. For
     * ranksync, check returns early, while snapshot and retry fall through to the status line. For
     * rankedelo set, everything after the elo joins into the reason: "set Steve sword 1500 appeal
     * granted" gives kit sword, Elo 1500, reason "appeal granted". The target must be online and
     * no fights active. Parse and ledger errors are reported to the sender, and the method always
     * returns true.
     */
    boolean command(CommandSender sender,String command,String[] args){String permission=command.equals("rankedelo")?"callafen.elo.admin":"callafen.rankedsync";if(!sender.hasPermission(permission)){sender.sendMessage("§cYou do not have permission.");return true;}try{if(command.equals("ranksync")){if(args.length>0&&args[0].equalsIgnoreCase("check")){checkConnection(sender);return true;}if(args.length>0&&args[0].equalsIgnoreCase("snapshot")){snapshots();sender.sendMessage("§aFull ranked snapshot queued.");}if(args.length>0&&args[0].equalsIgnoreCase("retry"))sender.sendMessage(retry()?"§aWebsite sync retry queued.":enabled?"§7A retry is already queued, or was requested within the last ten seconds.":"§eConfigure ranked-sync.yml and restart before retrying.");Health status=health();sender.sendMessage("§dRift Ranked: §f"+status.status()+" §7| Pending: "+status.pending()+" | Oldest: "+status.oldestPendingAgeMillis()/1000+"s | Rules "+ledger.rules().version().substring(0,12));return true;}if(args.length<5||!args[0].equalsIgnoreCase("set")){sender.sendMessage("§e/rankedelo set <online player> <kit> <elo> <reason>");return true;}Player target=Bukkit.getPlayerExact(args[1]);if(target==null){sender.sendMessage("§cPlayer must be online.");return true;}if(plugin.practice().hasActiveFights()){sender.sendMessage("§cWait until active fights finish before an Elo adjustment.");return true;}String reason=String.join(" ",Arrays.copyOfRange(args,4,args.length));ledger.adjust(target.getUniqueId(),target.getName(),args[2].toLowerCase(Locale.ROOT),Integer.parseInt(args[3]),sender.getName(),reason);plugin.getLogger().info("Ranked Elo adjustment by "+sender.getName()+" for "+target.getName()+" in "+args[2]+": "+args[3]+". Reason: "+reason);sender.sendMessage("§aElo updated, tier recalculated and synchronization queued.");target.sendMessage("§dYour ranked Elo was adjusted by staff: "+reason);}catch(Exception e){sender.sendMessage("§cCould not update rankings: "+e.getMessage());}return true;}
    /**
     * closed is set first so scheduled and queued tasks return early; shutdownNow interrupts the
     * worker, whose handlers restore the flag and exit, leaving unsent events in the ledger queue.
     */
    @Override
    public void close(){closed=true;if(monitor!=null)monitor.cancel();worker.shutdownNow();}
}

/*
 * Lets players save up to six rearranged layouts of a server kit and start custom-kit matches with
 * them. Each player's layouts are stored in a YAML file under custom-kits, as a source kit id plus
 * 41 item slots (36 storage, then helmet, chestplate, leggings, boots and off hand). Both load and
 * save rebuild a layout from the server kit's own items through validateAndRebuild, so only items
 * that kit grants survive. Matchmaking keeps in-memory hosts, modes, invitations, guests and
 * direct-join targets, and pair tries to match them whenever someone hosts, queues or joins. For a
 * match, prepare stores a copy of the kit for both players, equip applies it, and release drops
 * the copies.
 */
package dev.callafen;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

final class CustomKits implements Listener {
    private final CallaFenPlugin plugin;
    private final File directory;
    /**
     * Each host's id mapped to the custom slot (1 to 6) they host; pair shuffles the hosts before
     * trying them.
     */
    private final Map<UUID, Integer> hosts = new LinkedHashMap<>();
    /**
     * Host mode per host: public, party or private as checked by host; a missing entry is treated
     * as public.
     */
    private final Map<UUID, String> hostModes = new HashMap<>();
    /**
     * Players each host has invited; an invitation lets a guest through a private host, or a party
     * host outside the guest's party.
     */
    private final Map<UUID, Set<UUID>> invited = new HashMap<>();
    /**
     * Guest id mapped to the one host that guest asked to join; waiting guests without an entry
     * are random queuers.
     */
    private final Map<UUID, UUID> directJoin = new HashMap<>();
    /**
     * All waiting guests, both random queuers and direct joiners.
     */
    private final Set<UUID> guests = new LinkedHashSet<>();
    /**
     * Per-player 41-slot loadout prepared for a match; each player holds an independent copy.
     */
    private final Map<UUID, ItemStack[]> matchEquipment = new HashMap<>();
    /**
     * Server kit id the prepared loadout derives from, used by equip to decide whether the XP
     * bottle cap applies.
     */
    private final Map<UUID, String> matchSource = new HashMap<>();

    /**
     * Latest menu opened by each player; click ignores menus that are no longer the player's
     * current one.
     */
    private final Map<UUID, MenuHolder> menus = new HashMap<>();
    /**
     * Parsed custom kit id: owner and a slot in 1 to 6.
     */
    private record Ref(UUID owner, int slot) {}
    /**
     * A validated slot: its server kit id and the rebuilt 41 items.
     */
    private record Saved(String source, ItemStack[] items) {}
    /**
     * Marks the menu inventory so the listeners can recognise it by its holder type.
     */
    private static final class MenuHolder implements InventoryHolder { Inventory inventory; public Inventory getInventory(){return inventory;} }

    /**
     * A failure to create the folder is only logged, so later saves would fail with an IOException
     * and report it to the player.
     */
    CustomKits(CallaFenPlugin plugin) { this.plugin=plugin; directory=new File(plugin.getDataFolder(),"custom-kits"); if(!directory.isDirectory()&&!directory.mkdirs()) plugin.getLogger().warning("Could not create custom-kits folder"); }

    static boolean isCustom(String id) { return id!=null && id.startsWith("custom:"); }
    /**
     * Ids have the form custom:<owner uuid>:<slot>; this method does not check the slot range,
     * parse does.
     */
    static String id(UUID owner,int slot){return "custom:"+owner+":"+slot;}
    /**
     * Splitting with limit -1 keeps empty parts, so a trailing colon gives a fourth part and fails
     * the length check. A UUID holds no colons, so a valid id has exactly three parts.
     * NumberFormatException is an IllegalArgumentException, so one catch covers a bad slot and a
     * bad UUID.
     */
    private Ref parse(String id){ if(!isCustom(id))return null; String[] p=id.split(":",-1); if(p.length!=3)return null; try{int s=Integer.parseInt(p[2]); return s>=1&&s<=6?new Ref(UUID.fromString(p[1]),s):null;}catch(IllegalArgumentException e){return null;} }

    /**
     * Reads and fully validates the owner's file on every call, so a slot whose server kit no
     * longer covers it stops counting as existing.
     */
    boolean exists(String id){Ref r=parse(id); return r!=null&&load(r.owner,r.slot)!=null;}
    /**
     * Beyond existing, the slot's source server kit must be allowed in custom mode by kitModes.
     */
    boolean allowedInCustomMode(String id){Ref r=parse(id);if(r==null)return false;Saved s=load(r.owner,r.slot);return s!=null&&plugin.kitModes().allowed(s.source,"custom");}
    void removeHostsForSource(String source){
        // Iterates over a copy of the host ids because removeWaiting removes from hosts. Only
        // hosts whose slot still loads and names this source are dropped; hosts whose slot no
        // longer loads are left for pair to remove.
        for(UUID owner:new ArrayList<>(hosts.keySet())){Integer slot=hosts.get(owner);if(slot==null)continue;Saved saved=load(owner,slot);if(saved!=null&&source.equals(saved.source)){removeWaiting(owner);Player player=Bukkit.getPlayer(owner);if(player!=null)player.sendMessage("§cYour hosted custom kit is disabled for matchmaking by staff.");}}
    }
    /**
     * Falls back to Player when no name is known for the owner, giving e.g. Player's Custom #3.
     */
    String displayName(String id){Ref r=parse(id); if(r==null)return "Unknown Custom Kit"; String n=Bukkit.getOfflinePlayer(r.owner).getName(); return (n==null?"Player":n)+"'s Custom #"+r.slot;}

    /**
     * The kit can only be used in a match in which one of the two players owns it. Each player
     * gets a separate duplicate, so changing one player's items cannot reach the other's stored
     * loadout; the XP bottle cap is applied here when the source kit enables it.
     */
    boolean prepare(Player a,Player b,String id){Ref r=parse(id); if(r==null||!Set.of(a.getUniqueId(),b.getUniqueId()).contains(r.owner))return false; Saved s=load(r.owner,r.slot); if(s==null||!plugin.kitModes().allowed(s.source,"custom"))return false; ItemStack[] copy=duplicate(s.items); if(plugin.kits().isXpBottleCapEnabled(s.source))KitManager.limitXpBottles(copy,64);
        matchEquipment.put(a.getUniqueId(),duplicate(copy)); matchEquipment.put(b.getUniqueId(),duplicate(copy)); matchSource.put(a.getUniqueId(),s.source); matchSource.put(b.getUniqueId(),s.source); return true; }
    /**
     * b may be null to release a single player.
     */
    void release(UUID a,UUID b){matchEquipment.remove(a);matchSource.remove(a);if(b!=null){matchEquipment.remove(b);matchSource.remove(b);}}
    /**
     * Uses the copy stored by prepare rather than reloading the file, so edits to the saved slot
     * during the match have no effect; a player with no prepared loadout gets false.
     */
    boolean equip(Player player,String id){
        if(!isCustom(id))return false;
        ItemStack[] items=matchEquipment.get(player.getUniqueId());
        String source=matchSource.get(player.getUniqueId());
        if(items==null||source==null)return false;
        // Duplicated again so the stored loadout stays intact if equip runs more than once for the
        // same player.
        ItemStack[] copy=duplicate(items);
        if(plugin.kits().isXpBottleCapEnabled(source))KitManager.limitXpBottles(copy,64);
        PlayerInventory inventory=player.getInventory();
        inventory.clear();
        inventory.setStorageContents(Arrays.copyOf(copy,36));
        inventory.setHelmet(copy[36]);inventory.setChestplate(copy[37]);inventory.setLeggings(copy[38]);inventory.setBoots(copy[39]);inventory.setItemInOffHand(copy[40]);
        // Removes whatever the player holds on the cursor so nothing from before remains beside
        // the kit.
        player.setItemOnCursor(null);
        // Clears the equipped server kit record that save reads, so the player must equip a server
        // kit again before saving a layout.
        plugin.kits().clearEquippedKit(player);
        plugin.heal(player);player.updateInventory();
        return true;
    }

    private File file(UUID owner){return new File(directory,owner+".yml");}
    /**
     * Returns null when the file or slot is missing, the source is rejected by safeId or hasKit,
     * any slot holds a non-item value, or an amount lies outside 1 to the item's max stack size.
     * Items that pass are still rebuilt by validateAndRebuild, so editing the file cannot add
     * items the server kit lacks.
     */
    private Saved load(UUID owner,int slot){File f=file(owner); if(!f.isFile())return null; YamlConfiguration y=YamlConfiguration.loadConfiguration(f); String p="slots."+slot+"."; String id=y.getString(p+"source",""); if(!KitManager.safeId(id)||!plugin.kits().hasKit(id))return null;
        ItemStack[] items=new ItemStack[41];
        for(int i=0;i<41;i++){Object value=y.get(p+"items."+i); if(value!=null&&!(value instanceof ItemStack))return null; items[i]=value==null?null:((ItemStack)value).clone(); if(items[i]!=null&&(items[i].getAmount()<1||items[i].getAmount()>items[i].getMaxStackSize()))return null;}
        ItemStack[] safe=validateAndRebuild(id,items); return safe==null?null:new Saved(id,safe);
    }
    /**
     * Always returns 41 entries: a shorter or null source is padded with nulls, a longer one
     * truncated, and each item is cloned.
     */
    private static ItemStack[] duplicate(ItemStack[] source){ItemStack[] copy=new ItemStack[41]; for(int i=0;i<copy.length;i++)copy[i]=source!=null&&i<source.length&&source[i]!=null?source[i].clone():null; return copy;}
    /**
     * Indexes match load and equip: 0 to 35 storage, 36 to 39 helmet to boots, 40 off hand; air
     * becomes null.
     */
    private ItemStack[] capture(Player player){PlayerInventory inventory=player.getInventory(); ItemStack[] result=new ItemStack[41]; for(int i=0;i<36;i++)result[i]=copy(inventory.getStorageContents()[i]); result[36]=copy(inventory.getHelmet());result[37]=copy(inventory.getChestplate());result[38]=copy(inventory.getLeggings());result[39]=copy(inventory.getBoots());result[40]=copy(inventory.getItemInOffHand());return result;}
    private static ItemStack copy(ItemStack item){return item==null||item.getType().isAir()?null:item.clone();}

    // Normalizes amount, durability and armor trim so only the item identity is compared.
    private static ItemStack comparable(ItemStack item){
        ItemStack copy=item.clone();
        copy.setAmount(1);
        ItemMeta meta=copy.getItemMeta();
        if(meta instanceof Damageable damage)damage.setDamage(0);
        if(meta instanceof ArmorMeta armor)armor.setTrim(null);
        if(meta!=null)copy.setItemMeta(meta);
        return copy;
    }

    // Rebuilds the requested layout from the server kit's own items; returns null if anything is not covered by the kit.
    private ItemStack[] validateAndRebuild(String id,ItemStack[] requested){
        // The pool starts as a copy of the server kit's original slots and each requested stack is
        // taken out of it, so no item's total can exceed what the kit grants.
        ItemStack[] source=plugin.kits().originalSlots(id); if(source==null)return null;
        ItemStack[] pool=duplicate(source); ItemStack[] result=new ItemStack[41];
        // htk with kit room enabled grants one extra stack of end stone.
        if("htk".equalsIgnoreCase(id)&&plugin.kits().isKitRoomEnabled(id))for(int i=0;i<pool.length;i++)if(pool[i]==null){pool[i]=new ItemStack(Material.END_STONE,64);break;}
        // Each requested stack must come whole from a single pool stack, the first that matches in
        // pool order, and the remainder goes back. Example: 64 golden apples in one kit slot allow
        // 32 in slot 0 and 32 in slot 5, after which a further apple fails; two kit stacks of 16
        // arrows cannot form one stack of 32. The saved item clones the kit's item, so damage and
        // trim come from the kit.
        for(int i=0;i<41;i++){ItemStack wanted=requested[i]; if(wanted==null)continue; if(!CustomKitSecurity.allowed(plugin,wanted)||wanted.getAmount()<1||wanted.getAmount()>wanted.getMaxStackSize())return null; boolean matched=false; for(int j=0;j<pool.length;j++){ItemStack candidate=pool[j]; if(candidate==null||!CustomKitSecurity.allowed(plugin,candidate)||!comparable(wanted).isSimilar(comparable(candidate))||candidate.getAmount()<wanted.getAmount())continue; ItemStack approved=candidate.clone(); approved.setAmount(wanted.getAmount()); result[i]=approved; int remaining=candidate.getAmount()-wanted.getAmount(); pool[j]=remaining==0?null:candidate.clone(); if(remaining>0)pool[j].setAmount(remaining); matched=true; break; } if(!matched)return null; }
        // With the cap enabled, a layout holding more than 64 experience bottles in total is
        // rejected.
        return plugin.kits().isXpBottleCapEnabled(id)&&KitManager.countXpBottles(result)>64?null:result;
    }
    private void save(Player p,int slot){
        // Checks run in this order, each stopping with a message: game mode, then lobby, combat
        // and queue state, then an equipped server kit, then the item check.
        if(p.getGameMode()==GameMode.CREATIVE||p.getGameMode()==GameMode.SPECTATOR){p.sendMessage("§cOnly Survival/Adventure kit inventories can be saved.");return;}
        if(plugin.inLobby(p.getLocation())||plugin.combat().tagged(p)||plugin.matchQueue().busy(p)||isWaiting(p.getUniqueId())||plugin.matchQueue().isQueued(p.getUniqueId())||plugin.practice().isRankedQueued(p)){p.sendMessage("§cEquip a server kit outside the lobby and leave combat/queues before saving.");return;}
        String id=plugin.kits().equippedKitId(p); if(id==null||!plugin.kits().hasKit(id)){p.sendMessage("§cUse /kit <server-kit> outside the lobby, arrange its inventory, then save.");return;}
        ItemStack[] safe=validateAndRebuild(id,capture(p)); if(safe==null){p.sendMessage("§cCannot save: your inventory contains more items or different items than the server kit permits.");return;}
        // Loads the existing file so other slots are kept, then writes this slot's source and all
        // 41 entries, nulls included, so items left from an older layout are removed.
        File destination=file(p.getUniqueId()); YamlConfiguration y=YamlConfiguration.loadConfiguration(destination); String path="slots."+slot+"."; y.set(path+"source",id); for(int i=0;i<41;i++)y.set(path+"items."+i,safe[i]);
        // Writes to a temporary file and moves it over the real one, so a failed write leaves the
        // previous file in place; where the file system cannot move atomically, a plain replacing
        // move is used.
        try{File temporary=new File(directory,p.getUniqueId()+".tmp");y.save(temporary);try{Files.move(temporary.toPath(),destination.toPath(),StandardCopyOption.REPLACE_EXISTING,StandardCopyOption.ATOMIC_MOVE);}catch(AtomicMoveNotSupportedException e){Files.move(temporary.toPath(),destination.toPath(),StandardCopyOption.REPLACE_EXISTING);}p.sendMessage("§aSaved custom kit §d#"+slot+"§a from §f"+plugin.kits().name(id)+"§a.");}
        catch(IOException e){plugin.getLogger().warning("Cannot save custom kit: "+e.getMessage());p.sendMessage("§cSave failed; your previous custom kit is unchanged.");}
    }
    /**
     * Setting the slot section to null removes it while other slots stay; unlike save, the file is
     * written in place.
     */
    private void delete(Player p,int slot){if(isWaiting(p.getUniqueId())||plugin.matchQueue().busy(p)){p.sendMessage("§cLeave your queue/match before deleting a saved kit.");return;}File f=file(p.getUniqueId());YamlConfiguration y=YamlConfiguration.loadConfiguration(f);y.set("slots."+slot,null);try{y.save(f);p.sendMessage("§aDeleted custom kit #"+slot+".");}catch(IOException e){p.sendMessage("§cCould not delete the kit.");}}
    /**
     * Shared precondition for host, queue and join; sends the reason and returns false for combat,
     * an active match, another queue, ranked queue or kit room editing.
     */
    private boolean available(Player p){if(!plugin.combat().mayUse(p,"queue")||plugin.matchQueue().busy(p)||plugin.matchQueue().isQueued(p.getUniqueId())||plugin.practice().isRankedQueued(p)||plugin.kitRoom().editing(p)){p.sendMessage("§cLeave other queues, combat or an active fight before custom matchmaking.");return false;}return true;}
    /**
     * Removes the player as host with their mode and invitations, drops every guest who directly
     * joined them, then removes the player's own guest entry. Iterates over a copy of the
     * direct-join keys because entries are removed in the loop.
     */
    void removeWaiting(UUID playerId){hosts.remove(playerId);hostModes.remove(playerId);invited.remove(playerId);for(UUID guest:new ArrayList<>(directJoin.keySet()))if(playerId.equals(directJoin.get(guest))){directJoin.remove(guest);guests.remove(guest);}guests.remove(playerId);directJoin.remove(playerId);}
    /**
     * Only hosts are told; guests are dropped silently. Prepared match loadouts are kept, unlike
     * close.
     */
    void clearWaitingOnly(){Set<UUID> affected=new HashSet<>(hosts.keySet());for(UUID playerId:affected){Player player=Bukkit.getPlayer(playerId);if(player!=null)player.sendMessage("§eCustom matchmaking paused for server maintenance.");}hosts.clear();hostModes.clear();invited.clear();directJoin.clear();guests.clear();}
    /**
     * Clears all state, including prepared loadouts and menus.
     */
    void close(){hosts.clear();hostModes.clear();invited.clear();directJoin.clear();guests.clear();matchEquipment.clear();matchSource.clear();menus.clear();}
    boolean isWaiting(UUID playerId){return hosts.containsKey(playerId)||guests.contains(playerId);}
    private void host(Player p,int slot){host(p,slot,"public");}
    /**
     * Checks run in order: mode, saved slot, availability, then custom mode permission and
     * maintenance. Removing earlier waiting entries first keeps a player from being host and guest
     * at once; pair then runs immediately so a waiting guest can match this host.
     */
    private void host(Player p,int slot,String mode){if(!Set.of("public","party","private").contains(mode)){p.sendMessage("§cHost mode: public, party or private");return;}if(!exists(id(p.getUniqueId(),slot))){p.sendMessage("§cSave custom kit #"+slot+" first using /customkit save "+slot);return;}if(!available(p))return;if(!allowedInCustomMode(id(p.getUniqueId(),slot))||!plugin.maintenance().allowNewMatch(p)){p.sendMessage("§cCustom matches are disabled for that kit.");return;}removeWaiting(p.getUniqueId());hosts.put(p.getUniqueId(),slot);hostModes.put(p.getUniqueId(),mode);p.sendMessage("§aHosting custom kit §d#"+slot+"§a ("+mode+"). Use /customkit invite <player> or /customkit leave.");pair();}
    private void queue(Player p){if(!available(p))return;removeWaiting(p.getUniqueId());guests.add(p.getUniqueId());if(plugin.playerPreferences().allows(p,"queue-notifications"))p.sendMessage("§aSearching for a random player's custom kit. §7/customkit leave to cancel.");pair();}
    void retryEligibleHosts(){pair();}
    private void pair(){
        // No matching happens during maintenance; waiting entries stay as they are.
        if(plugin.maintenance().isActive())return;
        List<UUID> shuffledHosts=new ArrayList<>(hosts.keySet());
        // Hosts are tried in random order, so a guest who suits several hosts may match any of
        // them.
        Collections.shuffle(shuffledHosts);
        for(UUID hostId:shuffledHosts){
            Player host=Bukkit.getPlayer(hostId);
            // Offline, busy or combat-tagged hosts are dropped from waiting, not just skipped.
            if(host==null||!host.isOnline()||plugin.matchQueue().busy(host)||plugin.combat().tagged(host)){
                removeWaiting(hostId);
                continue;
            }

            Integer slot=hosts.get(hostId);
            // A host whose slot no longer loads or is no longer allowed in custom mode is dropped.
            if(slot==null||!exists(id(hostId,slot))||!allowedInCustomMode(id(hostId,slot))){
                removeWaiting(hostId);
                continue;
            }

            // A fresh snapshot per host, so a guest matched to an earlier host in this pass is
            // already gone from guests.
            List<UUID> shuffledGuests=new ArrayList<>(guests);
            Collections.shuffle(shuffledGuests);
            for(UUID guestId:shuffledGuests){
                if(hostId.equals(guestId))continue;
                UUID requiredHost=directJoin.get(guestId);
                String mode=hostModes.getOrDefault(hostId,"public");
                boolean directRequest=requiredHost!=null;
                // Random guests only match public hosts; direct joins only match their chosen host.
                if(!directRequest&&!"public".equals(mode))continue;
                if(requiredHost!=null&&!requiredHost.equals(hostId))continue;
                Player guest=Bukkit.getPlayer(guestId);
                // Unavailable guests are removed from the guest set.
                if(guest==null||!guest.isOnline()||plugin.matchQueue().busy(guest)||plugin.combat().tagged(guest)){
                    guests.remove(guestId);
                    continue;
                }
                // A guest is skipped but keeps waiting when a direct request meets a private host
                // without an invitation, a party host neither shares the guest's party nor invited
                // them, or the players' ping preferences do not fit. A random guest never reaches
                // a party host, since the public check above skips it.
                if((directRequest&&"private".equals(mode)&&!invited.getOrDefault(hostId,Set.of()).contains(guestId))||("party".equals(mode)&&!plugin.practice().inSameParty(host,guest)&&!invited.getOrDefault(hostId,Set.of()).contains(guestId))||!plugin.playerPreferences().pingCompatible(host,guest)){
                    continue;
                }
                // If the challenge is refused the guest stays waiting and the next guest is tried;
                // on success both leave waiting and the loop moves to the next host.
                if(plugin.matchQueue().challenge(host,guest,id(hostId,slot))){
                    removeWaiting(hostId);
                    removeWaiting(guestId);
                    host.sendMessage("§aCustom match found against §f"+guest.getName()+"§a.");
                    guest.sendMessage("§aCustom match found! §7Kit: §d"+displayName(id(hostId,slot)));
                    break;
                }
            }
        }
    }

    void command(Player p,String[] a){
        if(a.length==0){open(p);return;}
        String action=a[0].toLowerCase(Locale.ROOT);
        // Each slot is loaded and validated, so a slot that fails validation is listed as Empty.
        if(action.equals("list")){p.sendMessage("§d§lYour 6 Custom Kit Slots");for(int i=1;i<=6;i++){Saved s=load(p.getUniqueId(),i);p.sendMessage("§7#"+i+" §8» "+(s==null?"§8Empty":"§aSaved §7("+plugin.kits().name(s.source)+")"));}return;}
        if(action.equals("leave")){removeWaiting(p.getUniqueId());p.sendMessage("§7Left custom kit matchmaking.");return;}
        // Only a current host can invite, and only another online player found by exact name;
        // invitations form a set, so repeats add nothing.
        if(action.equals("invite")&&a.length==2){Player target=Bukkit.getPlayerExact(a[1]);if(!hosts.containsKey(p.getUniqueId())||target==null||target.equals(p)){p.sendMessage("§cHost a kit first, then invite an online player.");return;}invited.computeIfAbsent(p.getUniqueId(),ignored->new HashSet<>()).add(target.getUniqueId());target.sendMessage("§d"+p.getName()+" invited you to their custom match. §f/customkit join "+p.getName());p.sendMessage("§aCustom kit invitation sent to "+target.getName());return;}
        // Mode restrictions are checked before availability, using the same rules pair applies to
        // direct requests; the guest is recorded with its chosen host and matching runs at once.
        if(action.equals("join")&&a.length==2){Player owner=Bukkit.getPlayerExact(a[1]);if(owner==null||!hosts.containsKey(owner.getUniqueId())||owner.equals(p)){p.sendMessage("§cThat player is not hosting a custom kit.");return;}String mode=hostModes.getOrDefault(owner.getUniqueId(),"public");if(("private".equals(mode)&&!invited.getOrDefault(owner.getUniqueId(),Set.of()).contains(p.getUniqueId()))||("party".equals(mode)&&!plugin.practice().inSameParty(owner,p)&&!invited.getOrDefault(owner.getUniqueId(),Set.of()).contains(p.getUniqueId()))){p.sendMessage("§cThis custom host is restricted; ask for an invitation.");return;}if(!available(p))return;removeWaiting(p.getUniqueId());guests.add(p.getUniqueId());directJoin.put(p.getUniqueId(),owner.getUniqueId());p.sendMessage("§aWaiting for custom match with §f"+owner.getName());pair();return;}
        // The three-argument form carries a mode; host with two arguments falls through to the
        // switch below and uses public.
        if(action.equals("host")&&a.length==3){try{int slot=Integer.parseInt(a[1]);if(slot<1||slot>6){usage(p);return;}host(p,slot,a[2].toLowerCase(Locale.ROOT));}catch(NumberFormatException e){usage(p);}return;}
        if(action.equals("queue")){queue(p);return;}
        // Every remaining action takes exactly one slot argument in 1 to 6.
        if(a.length!=2){usage(p);return;}
        int slot;try{slot=Integer.parseInt(a[1]);}catch(NumberFormatException e){usage(p);return;}
        if(slot<1||slot>6){usage(p);return;}
        switch(action){
            case "save"->save(p,slot);
            case "delete"->delete(p,slot);
            case "host"->host(p,slot);
            default->usage(p);
        }
    }

    private void usage(Player p){p.sendMessage("§d/customkit §7- Open your six custom slots / matchmaking menu");p.sendMessage("§d/customkit save <1-6> §7- Save your equipped server kit's layout");p.sendMessage("§d/customkit host <1-6> [public|party|private] §7- Host your custom kit");p.sendMessage("§d/customkit invite <player> | join <host> §7- Invite or join a host");p.sendMessage("§d/customkit queue §7- Join a random custom host");p.sendMessage("§d/customkit list | delete <1-6> | leave");p.sendMessage("§d/duel <player> custom:<1-6> §7- Duel using your custom kit");}

    /**
     * Kit buttons sit in slots 10 to 15 (9 plus the kit number), matching the click mapping, and
     * each slot is loaded to choose an empty or saved button. The new holder replaces the player's
     * previous one in menus.
     */
    void open(Player p){MenuHolder holder=new MenuHolder();holder.inventory=Bukkit.createInventory(holder,27,CallaFenPlugin.colors("&5&lCustom Kit Matchmaking"));menus.put(p.getUniqueId(),holder);for(int i=1;i<=6;i++){Saved s=load(p.getUniqueId(),i);holder.inventory.setItem(9+i,button(s==null?Material.GRAY_DYE:Material.NETHERITE_SWORD,"&dCustom #"+i,s==null?"&8Empty - /customkit save "+i:"&aClick to host custom #"+i));}holder.inventory.setItem(21,button(Material.COMPASS,"&aFind Random Custom Host","&7Click to queue for any player's custom kit"));holder.inventory.setItem(23,button(Material.BARRIER,"&cLeave Custom Queue","&7Click to cancel"));holder.inventory.setItem(26,button(Material.BOOK,"&eUsage in Chat","&7See /customkit help"));p.openInventory(holder.inventory);}
    /**
     * Items without meta are returned without name or lore.
     */
    private ItemStack button(Material material,String name,String description){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();if(meta!=null){meta.setDisplayName(CallaFenPlugin.colors(name));meta.setLore(List.of(CallaFenPlugin.colors(description)));item.setItemMeta(meta);}return item;}

    /**
     * Any click is cancelled while the top inventory is a custom menu, even in the player's own
     * inventory, but only clicks in the player's current menu act. The menu closes and the action
     * runs on the next server tick, after this event finishes; the player may have left by then,
     * hence the online check. Raw slot 12 becomes host(p,3).
     */
    @EventHandler public void click(InventoryClickEvent e){if(!(e.getView().getTopInventory().getHolder() instanceof MenuHolder holder))return;e.setCancelled(true);if(!(e.getWhoClicked() instanceof Player p)||menus.get(p.getUniqueId())!=holder||e.getClickedInventory()!=holder.inventory)return;int slot=e.getRawSlot();p.closeInventory();Bukkit.getScheduler().runTask(plugin,()->{if(!p.isOnline())return;if(slot>=10&&slot<=15)host(p,slot-9);else if(slot==21)queue(p);else if(slot==23)command(p,new String[]{"leave"});else if(slot==26)usage(p);});}
    /**
     * Dragging is blocked whenever a custom menu is the top inventory.
     */
    @EventHandler public void drag(InventoryDragEvent e){if(e.getView().getTopInventory().getHolder() instanceof MenuHolder)e.setCancelled(true);}
    /**
     * Leaving ends any hosting or waiting and forgets the menu; prepared match loadouts are left
     * for release.
     */
    @EventHandler public void quit(PlayerQuitEvent e){removeWaiting(e.getPlayer().getUniqueId());menus.remove(e.getPlayer().getUniqueId());}
}

/*
 * Single in-memory list of accounts for the HUD and screens, merging accounts the user added
 * locally with accounts from the remote panel, plus automation rules from the panel. applyPanel
 * rebuilds the list on each refresh. It reuses Account objects keyed by device and remote id so
 * their other fields survive, then adds local accounts whose username is not already present. A
 * signature taken before and after tells the caller whether the shown data changed.
 * selectedAccount follows the same Account object across rebuilds where possible.
 */
package com.lanrara.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DemoState {
    public static final DemoState INSTANCE = new DemoState();

    public static final class Account {
        public String profile;
        public String username;
        public String server;
        public final String port, version, password, autoCommands, autoMessage;
        public final String remoteId;
        public String remoteDeviceId = "";
        public boolean connected;
        /**
         * Three states: null means no override; otherwise it takes precedence over connected in
         * isConnected.
         */
        public Boolean demoConnected;

        Account(String profile, String username, String server, String port, String version, String password, String autoCommands, String autoMessage, boolean connected, String remoteId) {
            this.profile = profile; this.username = username; this.server = server; this.port = port; this.version = version;
            this.password = password; this.autoCommands = autoCommands; this.autoMessage = autoMessage; this.connected = connected; this.remoteId = remoteId;
        }

        public boolean isConnected() { return demoConnected == null ? connected : demoConnected; }
        /**
         * Local accounts are created with an empty remoteId, which marks them as not remote.
         */
        public boolean isRemote() { return !remoteId.isBlank(); }
    }

    public static final class Rule {
        public final String id;
        public final String trigger;
        public final String message;
        public final String accountId;
        public final String deviceId;
        public boolean active = true;

        Rule(String trigger, String message, String accountId, String deviceId) {
            // Rules created this way get a random UUID id, while panel rules keep the server's id.
            this(UUID.randomUUID().toString(), trigger, message, accountId, deviceId, true);
        }

        Rule(String id, String trigger, String message, String accountId, String deviceId, boolean active) {
            this.id = id; this.trigger = trigger; this.message = message; this.accountId = accountId; this.deviceId = deviceId; this.active = active;
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    /**
     * Kept apart from accounts so local entries survive the clear in applyPanel and are restored
     * by clearRemote.
     */
    private final List<Account> localAccounts = new ArrayList<>();
    public final List<Rule> rules = new ArrayList<>();
    /**
     * Index into accounts (not localAccounts); it stays 0 when the list is empty.
     */
    public int selectedAccount = 0;

    private DemoState() {
    }

    public long onlineCount() { return accounts.stream().filter(Account::isConnected).count(); }
    public long remoteCount() { return accounts.stream().filter(Account::isRemote).count(); }

    public void addAccount(String profile, String username, String server, String port, String version, String password, String autoCommands, String autoMessage) {
        Account account = new Account(profile, username, server, port, version, password, autoCommands, autoMessage, false, "");
        localAccounts.add(account);
        accounts.add(account);
        selectedAccount = accounts.size() - 1;
    }

    public void removeLocal(Account account) {
        localAccounts.remove(account);
        accounts.remove(account);
        // Clamped into range: with 3 accounts and index 2, removing one gives min(2, 1) = 1; an
        // empty list gives 0.
        selectedAccount = Math.min(selectedAccount, Math.max(0, accounts.size() - 1));
    }

    public boolean applyPanel(PanelModel panel) {
        String before = signature();
        // The selected object is captured before the rebuild so the selection follows that
        // account; the min guards against a stale index.
        Account selected = accounts.isEmpty() ? null : accounts.get(Math.min(selectedAccount, accounts.size() - 1));
        Map<String, Account> previous = new HashMap<>();
        for (Account account : accounts) {
            // Keyed by device and id together, because the same remote id can appear under
            // different devices.
            if (account.isRemote()) previous.put(account.remoteDeviceId + ":" + account.remoteId, account);
        }
        accounts.clear();
        for (PanelModel.Account remote : panel.accounts()) {
            Account account = previous.get(remote.deviceId() + ":" + remote.id());
            // New remote accounts get blank port, version, password and auto fields. Reused ones
            // keep those fields and demoConnected, while their shown fields are overwritten from
            // the panel.
            if (account == null) account = new Account(remote.name(), remote.username(), remote.server(), "", "", "", "", "", remote.isActive(), remote.id());
            account.profile = remote.name();
            account.username = remote.username();
            account.server = remote.server();
            account.connected = remote.isActive();
            account.remoteDeviceId = remote.deviceId();
            accounts.add(account);
        }
        for (Account local : localAccounts) {
            // A local account is hidden, not removed, when a remote account has the same username
            // ignoring case; it stays in localAccounts and reappears if the remote one goes away.
            if (accounts.stream().noneMatch(a -> a.username.equalsIgnoreCase(local.username))) accounts.add(local);
        }
        // indexOf gives -1 when the selected account is gone or was null, which resets the
        // selection to 0.
        selectedAccount = Math.max(0, accounts.indexOf(selected));
        rules.clear();
        // Rules are cleared on every apply and refilled only when the panel reports a primary
        // device; otherwise the list stays empty.
        if (!panel.primaryDeviceId().isBlank()) {
            for (PanelModel.Rule rule : panel.rules()) {
                rules.add(new Rule(rule.id(), rule.trigger(), rule.message(), rule.accountId(), rule.deviceId(), rule.active()));
            }
        }
        return !before.equals(signature());
    }

    public void clearRemote() {
        accounts.clear();
        accounts.addAll(localAccounts);
        rules.clear();
        selectedAccount = 0;
    }

    /**
     * Covers only ids, username, profile, server, connected and rule id/active; a change to
     * demoConnected or to an account's port alone is not reported as a change.
     */
    private String signature() {
        StringBuilder result = new StringBuilder();
        for (Account account : accounts) {
            result.append(account.remoteDeviceId).append(':').append(account.remoteId).append(':')
                    .append(account.username).append(':').append(account.profile).append(':')
                    .append(account.server).append(':').append(account.connected).append('|');
        }
        for (Rule rule : rules) result.append(rule.id).append(':').append(rule.active).append('|');
        return result.toString();
    }
}

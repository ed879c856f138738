/*
 * Drives the plugin end to end: each test writes config.yml, builds a StandInServer, which enables
 * the plugin at once, then types console lines into it and compares everything printed. A null
 * config keeps the same server and its scheduler clock, so one test can check output step by step.
 * Lines sent to a player carry the player's name in brackets.
 */
package me.Sock.staffApps;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaffAppsPluginTest {

    private static final String LINK = "link: http://x\n";
    /**
     * How a Java player's component message shows its click event to the configured link.
     */
    private static final String CLICK = " <click: http://x>\n";

    @TempDir
    Path plugins;

    /**
     * The server and every guest player print here; it is emptied at each check, so only that
     * step's lines are compared.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    private void write(String config) throws Exception {
        // The server reads plugins/<plugin.yml name>/config.yml, so this folder name must match
        // the plugin's name.
        Files.writeString(Files.createDirectories(plugins.resolve("StaffApps")).resolve("config.yml"), config);
    }

    // Types the lines (on a new server with this config unless null) and checks the output.
    private void check(String config, String printed, String... lines) throws Exception {
        if (config != null) {
            write(config);
            server = new StandInServer(plugins, new PrintStream(out));
        }
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        assertEquals(printed, out.toString());
    }

    @Test
    void enablingWritesDefaultConfigAndBindsStaff() throws Exception {
        server = new StandInServer(plugins, new PrintStream(out));
        // No config was written, so the text comes from the bundled default; console output keeps
        // & codes unconverted.
        check(null, "&aApply here: &bhttps://example.com/apply\n", "staff");
    }

    @Test
    void staffSendsJavaPlayerClickableLinkOrRefuses() throws Exception {
        check(LINK, "[S] \u00a7aApply here: \u00a7bhttp://x" + CLICK + "[T] \u00a7cYou don't have permission.\n", "join S java staffapps.use", "join T java", "S /staff", "T /staff");
    }

    @Test
    void staffSendsBedrockPlayerPlainLinkOnceFromRegularTemplate() throws Exception {
        // B holds no permissions, so the empty permission must admit anyone, and the empty
        // bedrock-message must fall back to the regular one, with no click marker.
        check(LINK + "command: {permission: '', bedrock-message: ''}", "[B] \u00a7aApply here: \u00a7bhttp://x\n", "join B bedrock", "B /staff");
    }

    @Test
    void staffFromConsoleFillsPlaceholdersWithoutColours() throws Exception {
        check(LINK + "prefix: P\ncommand: {message: '{prefix} &a{link}'}", "P &ahttp://x\n", "staff");
    }

    @Test
    void reloadAppliesChangedConfigWithItsOwnPermission() throws Exception {
        check(LINK, "", "join S java staffapps.use staffapps.reload", "join T java staffapps.use");
        // The new file takes effect only through the reload; the disabled reminder keeps the
        // 1800-second wait silent.
        write("link: http://y\nmessages: {reloaded: OK}\ncommand: {message: A}\nreminder: {enabled: false}");
        check(null, "[T] \u00a7cYou don't have permission.\n[S] OK\n[S] A <click: http://y>\n",
                "T /staff reload", "S /staff reload", "S /staff", "wait 1800");
    }

    @Test
    void tabCompletesReloadAsFirstArgument() throws Exception {
        // A trailing space leaves an empty argument: "staff " gives [""] and "staff reload " gives
        // ["reload", ""].
        check(LINK, "[reload]\n[]\n[]\n", "join S java staffapps.reload", "join T java", "tab S staff ", "tab T staff ", "tab S staff reload ");
    }

    @Test
    void joinMessageComesAfterItsDelayToWhoStayed() throws Exception {
        // T quits before the 5-second delay ends, so after 4 and then 1 more second only S is
        // greeted.
        check(LINK + "join: {enabled: true, delay-seconds: 5, message: Hi}", "", "join S java", "join T java", "quit T", "wait 4");
        check(null, "[S] Hi" + CLICK, "wait 1");
    }

    @Test
    void reminderComesAfterInitialDelayThenAtIntervalToWhoMayHaveIt() throws Exception {
        // 59+1 seconds reach the 1-minute initial delay, and 119+1 more reach the 2-minute
        // interval; T lacks vip.
        check(LINK + "reminder: {interval-minutes: 2, initial-delay-minutes: 1, permission: vip, message: R}", "",
                "join S java vip", "join T java", "wait 59");
        check(null, "[S] R" + CLICK, "wait 1");
        check(null, "", "wait 119");
        check(null, "[S] R" + CLICK, "wait 1");
    }

    @Test
    void disablingStopsTheReminder() throws Exception {
        // handle keeps running tasks after stop, so the silent hour shows that onDisable cancelled
        // them.
        check(LINK, "", "join S java", "stop", "wait 3600");
    }

    @Test
    void blankLinkSendsNothingOnAnyPath() throws Exception {
        // With no link key, the join message, a reminder with no initial delay and /staff for Java
        // and Bedrock all stay silent.
        check("join: {enabled: true}\nreminder: {initial-delay-minutes: 0}", "",
                "join S java staffapps.use", "join B bedrock staffapps.use", "S /staff", "B /staff", "wait 20");
    }
}

/*
 * Keeps two shared lookups: a set of hosts read from the bundled hosts.txt asset, and a list of
 * user-whitelisted domains mirrored from the WHITELIST table. isAdHost checks a URL against the
 * set after reducing it to its host, and matchesWhitelist checks it against the list. Both are
 * static, so every instance shares them. Each constructor reloads the list, but the asset is read
 * only while the set is empty. Add and remove write the table first and then the list, opening and
 * closing a BrowserDao per call.
 */
package app.browser2;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;

import i.gh.mt.am.db.BrowserDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HostWhitelist {
    private static final List<String> whitelist = new ArrayList<>();
    /**
     * A concurrent set because the loader thread fills it while other threads may already query
     * it; until loading finishes, hosts not yet read are not matched.
     */
    static final Set<String> hosts = ConcurrentHashMap.newKeySet();
    static final Locale locale = Locale.getDefault();

    private Context context;

    public HostWhitelist(Context context) {
        this.context = context;
        // Load the bundled host list once, in the background
        if (hosts.isEmpty()) {
            // Reading runs off the caller's thread; an IOException stops loading and keeps the
            // lines added so far.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AssetManager am = context.getAssets();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("hosts.txt")))) {
                        String host;
                        while ((host = reader.readLine()) != null) {
                            // Entries are lowercased to match the lowercase lookup in
                            // isAdHost.
                            hosts.add(host.toLowerCase(locale));
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }
        // Runs on the caller's thread, unlike the asset load.
        loadWhitelist(context);
    }

    public static String extractDomain(String url) throws URISyntaxException {
        // Lowercase the url and cut it off at the first slash after the
        // scheme.
        String domain = url.toLowerCase(locale);
        int startIndex = domain.indexOf('/', 8);
        if (startIndex != -1)
            domain = domain.substring(0, startIndex);

        // Extract the host as defined by java.net.URI
        URI uri = new URI(domain);
        String host = uri.getHost();
        // With no host, as for "about:blank", the lowercased, cut string itself is returned.
        if (host != null) {
            if (host.startsWith("www."))
                domain = host.substring(4);
            else
                domain = host;
        }

        return domain;
    }

    private static synchronized void loadWhitelist(Context context) {
        BrowserDao browserDao = new BrowserDao(context);
        browserDao.openDatabase(false);
        whitelist.clear();
        for (String domain : browserDao.getWhitelist()) {
            whitelist.add(domain);
        }
        browserDao.dbHelper.close();
    }

    public static boolean matchesWhitelist(String url) {
        for (String domain : whitelist) {
            // Substring match anywhere in the full URL, not only against the host.
            if (url.contains(domain)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAdHost(String url) {
        String domain;
        try {
            domain = extractDomain(url);
        } catch (URISyntaxException e) {
            // Unparseable URLs are never treated as ad hosts.
            return false;
        }
        return hosts.contains(domain.toLowerCase(locale));
    }

    public synchronized void clearWhitelist() {
        BrowserDao browserDao = new BrowserDao(context);
        browserDao.openDatabase(true);
        browserDao.database.execSQL("DELETE FROM WHITELIST");
        browserDao.dbHelper.close();
        whitelist.clear();
    }

    public synchronized void addDomain(String domain) {
        BrowserDao browserDao = new BrowserDao(context);
        browserDao.openDatabase(true);
        // Null or blank input writes nothing, but the database is still opened and closed.
        if (domain == null || domain.trim().isEmpty()) {
        } else {
            ContentValues cv = new ContentValues();
            // The trimmed value goes to both the table and the list, so lookups and later removal
            // use the same string.
            cv.put("DOMAIN", domain.trim());
            browserDao.database.insert("WHITELIST", null, cv);
            whitelist.add(domain.trim());
        }
        browserDao.dbHelper.close();
    }

    public synchronized void removeDomain(String domain) {
        BrowserDao browserDao = new BrowserDao(context);
        browserDao.openDatabase(true);
        if (domain == null || domain.trim().isEmpty()) {
        } else {
            browserDao.database.execSQL("DELETE FROM WHITELIST WHERE DOMAIN = ?", new Object[]{domain.trim()});
            // Removes only the first equal entry from the list, while the SQL delete removes every
            // matching row.
            whitelist.remove(domain.trim());
        }
        browserDao.dbHelper.close();
    }
}

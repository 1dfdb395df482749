/*
 * Hosts a web page inside a screen with a navigation drawer. onCreate wires the toolbar and the
 * drawer toggle, sets this activity as the drawer's item listener and loads the osago_url address
 * into the WebView. Back closes an open drawer first and otherwise starts MainActivity. Any drawer
 * pick other than exit is handed to Nav, which gets this activity as its context.
 */
package ru.branetia.autolog;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the online OSAGO policy page (string osago_url) inside the app, with the drawer menu.
 */
public class OsagoOnlineActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    NavigationView navigationView;
    WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_osago_online);
        setTitle(getResources().getString(R.string.rs_osago_online));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        // Index 1 is the second drawer item. It gets the menu_right_image layout as its action
        // view, the same call FuelsCardActivity makes on its drawer.
        navigationView.getMenu().getItem(1).setActionView(R.layout.menu_right_image);
        navigationView.setNavigationItemSelectedListener(this);

        // Links open inside this screen rather than in a browser.
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getResources().getString(R.string.osago_url));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back neither finishes this activity nor steps back through the page's web history.
            // It always starts MainActivity once the drawer is closed.
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Nav nav = new Nav();
        if (id == R.id.nav_exit) {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity. The exit id is therefore caught here and never reaches Nav.
            finishAffinity();
            return true;
        }
        nav.navigationItemSelected(id, this);
        return true;
    }

}

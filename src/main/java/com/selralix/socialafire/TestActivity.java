/*
 * Shows a test screen with the main toolbar as its action bar and answers chat events with empty
 * callbacks. The class also fills a shared static list of 1000 items when it is first loaded.
 */
package com.selralix.socialafire;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ui.components.ChatActionListener;
import com.util.RandomUtils;

import java.util.ArrayList;

public class TestActivity extends AppCompatActivity implements ChatActionListener {
    static ArrayList<Item> items = new ArrayList<>(1000);

    static {
        for (int i = 0; i < 1000; i++)
            items.add(createItem(i));
    }

    static Item createItem(int i) {
        String name = RandomUtils.randomString(i);
        // Every item gets the same fixed time text; only the name varies.
        String time = "10:00 AM YESTERDAY YYY YYYS";
        return new Item(name, time);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onMessageShown(String s, String res) {
    }

    @Override
    public void onItemClick(View view, int position, String from) {
    }

    @Override
    public void onItemLongClick(View view, int position, String from) {
    }

    @Override
    public void onItemAction(View view, int position, String from) {
    }

    @Override
    public void onAvatarClick(View view, int position, String from) {
    }

    /**
     * Returns an empty name rather than null.
     */
    @Override
    public String getPeerDisplayName() {
        return "";
    }

    static class Item {
        String name;
        String time;

        public Item(String name, String time) {
            this.name = name;
            this.time = time;
        }
    }
}

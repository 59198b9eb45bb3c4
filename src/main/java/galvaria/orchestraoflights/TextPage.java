package galvaria.orchestraoflights;

import Model.TitleBar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A page of Settings that shows one text. The title bar's back arrow and the back key return to
 * Settings.
 */
public abstract class TextPage extends AppCompatActivity {

    /** The page id from TitleBarNumOfPage. */
    protected abstract double getPage();

    /** The text the page shows. */
    protected abstract int getText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_page);
        new TitleBar(this, getPage());
        ((TextView) findViewById(R.id.page_text)).setText(getText());
    }

    @Override
    public void onBackPressed() {
        // Starts Settings anew and finishes this page, so text pages never pile up. 0, 0 turns off
        // the animation.
        startActivity(new Intent(this, Settings.class));
        finish();
        overridePendingTransition(0, 0);
    }
}

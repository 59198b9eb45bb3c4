package galvaria.orchestraoflights;

import Adapter.TextAdapter;

import Model.TitleBar;

import Struct.StructState;

import Utility.TitleBarNumOfPage;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The names the hub's group has had, as StructState keeps them on each rename, newest first. The
 * title bar's back arrow and the back key return to ManageProducts.
 */
public class GroupNameHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_name_history);
        new TitleBar(this, TitleBarNumOfPage.getGroupNameHistory());
        ArrayList<String> names = new ArrayList<>();
        for (StructState.Group_history_name_v2_parameter name : StructState.getStructState().get_group_history_name_v2_parameter(this)) {
            // Inserting at the front reverses the stored order, so the newest name, which is
            // stored last, comes first.
            names.add(0, name.getName());
        }
        TextAdapter adapter = new TextAdapter(this, names);
        // -1 matches no position, so no name shows as current.
        adapter.setCurrentItem(-1);
        ((ListView) findViewById(R.id.group_name_list)).setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        // Starts ManageProducts anew and finishes this page, with no transition animation.
        startActivity(new Intent(this, ManageProducts.class));
        finish();
        overridePendingTransition(0, 0);
    }
}

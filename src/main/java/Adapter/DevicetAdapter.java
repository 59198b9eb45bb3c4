/*
 * Binds a list of StructHubGroup.Light items to list rows, each showing the item's name, a lock
 * icon and a dot icon. The constructor fixes one of two display modes with isOnPageManageItem. In
 * the management mode the dot is hidden, and the lock is shown only while
 * wifiEvent.checkHub2_4GVerIsNew() returns true. In the other mode the dot is always visible. In
 * both modes a hex_number of "ff" (any letter case) marks an unbound light, drawn with unbind
 * icons and white text, and any other value draws bind icons with #81CDE0 text.
 */
package Adapter;

import Struct.StructHubGroup;

import Wifi.WifiEvent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import galvaria.orchestraoflights.R;

public class DevicetAdapter extends BaseAdapter {

    private ArrayList<StructHubGroup.Light> array;
    private Context context;
    private static int counter = 0;
    private LayoutInflater li;

    private WifiEvent wifiEvent;


    private int currentItem = 0; // 默认选择第一个

    public void setCurrentItem(int position){
        currentItem = position;
    }

    private boolean isOnPageManageItem = false; // 当前的item 是否属于管理页面

    public DevicetAdapter(Context context, ArrayList<StructHubGroup.Light> array, boolean isOnPageManageItem, WifiEvent wifiEvent) {
        this.context = context;
        this.array = array;
        li = LayoutInflater.from(context);
        this.isOnPageManageItem = isOnPageManageItem;
        this.wifiEvent = wifiEvent;
    }

    @Override
    public int getCount() {
        // If the list is null, size() throws NullPointerException, which is caught, so the list
        // reports zero rows.
        try {
            return array.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a null list or a position outside 0..size-1.
        try {
            return array.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A new row is inflated only when there is no recycled view; its child views are cached in
        // a ViewHolder on the tag, so recycled rows skip findViewById.
        if (convertView == null) {
            counter++;
            convertView = li.inflate(R.layout.device_adapter_view, parent, false);
            holder = new ViewHolder();
            holder.tv = convertView.findViewById(R.id.item_textview);
            holder.img_state = convertView.findViewById(R.id.item_state);
            holder.img_dot = convertView.findViewById(R.id.item_dot);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getView assumes getItem returned an element here; a null item would throw at item.name.
        StructHubGroup.Light item = (StructHubGroup.Light) getItem(position);
        holder.tv.setText(item.name);

        if(isOnPageManageItem){

            // 在页面-设备管理
            holder.img_dot.setVisibility(View.INVISIBLE);

            // if device have new ver
            if(wifiEvent.checkHub2_4GVerIsNew()){
                holder.img_state.setVisibility(View.VISIBLE);

                // 地址一为ff 代表没有绑定 显示白色锁 其他情况显示绿色锁
                if(item.hex_number!=null && item.hex_number.toLowerCase().equals("ff")){
                    holder.img_state.setImageResource(R.mipmap.unbind_lock);
                    holder.tv.setTextColor(Color.WHITE);
                } else{
                    holder.img_state.setImageResource(R.mipmap.bind_lock);
                    holder.tv.setTextColor(Color.parseColor("#81CDE0"));
                }
            } else{

                // Without a new hub version the lock is hidden and the text is white, whatever the
                // binding state.
                holder.img_state.setVisibility(View.INVISIBLE);
                holder.tv.setTextColor(Color.WHITE);
            }

        } else{

            // 在页面-灯调色和OTA
            holder.img_dot.setVisibility(View.VISIBLE);

            // if device not bind
            if(item.hex_number!=null && item.hex_number.toLowerCase().equals("ff")){



                // An unbound light shows bind_dot when item.selected is true and unbind_dot
                // otherwise; a bound light always gets bind_dot.
                if(item.selected){
                    holder.img_dot.setImageResource(R.mipmap.bind_dot);

                } else{
                    holder.img_dot.setImageResource(R.mipmap.unbind_dot);
                }
                holder.img_state.setImageResource(R.mipmap.unbind_lock);
                holder.tv.setTextColor(Color.WHITE);
            } else{

                holder.img_state.setImageResource(R.mipmap.bind_lock);
                holder.img_dot.setImageResource(R.mipmap.bind_dot);
                holder.tv.setTextColor(Color.parseColor("#81CDE0"));
            }
        }

        return convertView;
    }

    /**
     * Holds a row's child views so getView can rebind a recycled row without searching its layout
     * again.
     */
    private static class ViewHolder {
        TextView tv;
        ImageView img_state;
        ImageView img_dot;
    }

}

/*
 * Binds a list of StructWifiStation entries to rows showing the network name, a signal icon and a
 * selection indicator. getSSID() is read as hexadecimal text and decoded as UTF-8 bytes for
 * display. The RSSI picks one of four signal buckets, and getPW() picks between two icon sets
 * within each bucket. The row at currentItem has its indicator set as selected.
 */
package Adapter;

import Wifi.StructWifiStation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import galvaria.orchestraoflights.R;

public class WifiTextAdapter extends BaseAdapter {

    private ArrayList<StructWifiStation> array;
    private Context context;
    private static int counter = 0;
    private LayoutInflater li;

    private int currentItem = 0; // 默认选择第一个

    /**
     * The new value takes effect only when rows are next bound through getView.
     */
    public void setCurrentItem(int position){
        currentItem = position;
    }

    private String TAG = "WifiTextAdapter";

    public WifiTextAdapter(Context context, ArrayList<StructWifiStation> array) {
        this.context = context;
        this.array = array;
        li = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return array.size();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Returns null instead of throwing when the position is out of range.
            return array.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {
            counter++;
            convertView = li.inflate(R.layout.wifi_list_adapter_view, parent, false);
            holder = new ViewHolder();
            holder.tv = convertView.findViewById(R.id.item_textview_wifi);
            holder.imageView = convertView.findViewById(R.id.item_image_wifi);
            holder.wifi_image = convertView.findViewById(R.id.wifi_item_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        StructWifiStation item = (StructWifiStation) getItem(position);


        // The SSID must be an even-length string of hex digits, two characters per byte. For
        // example "4869" becomes bytes 0x48 and 0x69, which decode to "Hi".
        String temp =item.getSSID();

        // 组合成 byte
        ByteBuffer byteBuffer = ByteBuffer.allocate(temp.length() / 2);
        for (int i = 0; i < temp.length(); i += 2)
            byteBuffer.put((byte) Integer.parseInt(temp.substring(i, i + 2), 16));
        // After the puts, the buffer position sits at the end, so rewind is needed or decode would
        // read nothing and produce an empty name.
        byteBuffer.rewind();

        // 转换成  UTF-8
        CharBuffer charBuffer = Charset.forName("UTF-8").decode(byteBuffer);
        holder.tv.setText(charBuffer.toString());

        // A non-numeric RSSI string throws NumberFormatException here.
        int intSignal = Integer.parseInt(item.getRSSI());


        // Buckets are (-55, 0], (-70, -55], (-85, -70] and everything else, which includes -85 and
        // below and any positive value. For example, -60 selects the second bucket and -85 selects
        // the last. In each bucket, getPW() equal to "0" picks the plain icon and any other value
        // picks the _l icon.
        if(intSignal<=0 && intSignal>-55){

            if(item.getPW().equals("0")){
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_3);
            } else{
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_l3);
            }

        } else if(intSignal<=-55 && intSignal>-70){

            if(item.getPW().equals("0")){
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_2);
            } else{
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_l2);
            }

        } else if(intSignal<=-70 && intSignal>-85){

            if(item.getPW().equals("0")){
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_1);
            } else{
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_l1);
            }

        } else{

            if(item.getPW().equals("0")){
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_0);
            } else{
                holder.wifi_image.setImageResource(R.drawable.ool_form_wifi_l0);
            }
        }

        // 当前位置被选中的时候 显示dot
        if(currentItem == position){
            // The indicator is set on every bind, in both branches, so a recycled row does not
            // keep the selection state of its previous position.
            holder.imageView.setSelected(true);
        } else {
            holder.imageView.setSelected(false);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView tv;
        ImageView imageView;
        ImageView wifi_image;
    }

}

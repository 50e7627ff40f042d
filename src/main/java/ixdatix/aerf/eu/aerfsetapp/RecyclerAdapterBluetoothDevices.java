package ixdatix.aerf.eu.aerfsetapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe que gestiona el adapter del RecyclerView de dispositius Bluetooth
 */
public class RecyclerAdapterBluetoothDevices extends RecyclerView.Adapter<RecyclerAdapterBluetoothDevices.ViewHolder> implements View.OnClickListener {

    private static final String TAG = "TEST - RecAdaptBLE";
    private int itemLayout;
    private ArrayList<BluetoothDevice> devices;
    private View.OnClickListener listener;
    private final HashMap<BluetoothDevice, Integer> rssiMap = new HashMap<>();
    private Context context;

    RecyclerAdapterBluetoothDevices(Context context, ArrayList<BluetoothDevice> devices, int itemLayout) {

        this.context = context;
        this.devices = devices;
        this.itemLayout = itemLayout;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Create a new view.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);

        // Item clicks are forwarded through this adapter to the listener set from outside. The
        // clicked view carries its device as a tag.
        v.setOnClickListener(this);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Get element from your dataset at this position and replace the contents of the view with that element
        final BluetoothDevice device = devices.get(position);
        // getName() can be null for unnamed devices, and the row then shows no name.
        final String deviceName = device.getName();
        final String deviceAddress = device.getAddress();

        holder.textViewDeviceName.setText(deviceName);
        holder.textViewDeviceAddress.setText(deviceAddress);
        holder.textViewDeviceRSSI.setText(String.valueOf(rssiMap.get(device)) + " dBm");
        // The device is stored as a tag so the click listener can find which device was chosen.
        holder.itemView.setTag(device);

        // Pairing state is read live from the default adapter on every bind. This needs Bluetooth
        // to be available.
        if (BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(device)) {

            holder.buttonConnect.setVisibility(View.VISIBLE);
            holder.buttonConnect.setText(R.string.paired);
            holder.buttonConnect.setTextColor(context.getResources().getColor(R.color.colorPrimary));

        } else {
            holder.buttonConnect.setVisibility(View.VISIBLE);
            holder.buttonConnect.setText(R.string.not_paired);
            holder.buttonConnect.setTextColor(Color.RED);
        }

        // Unboxing throws if the device was added to the list without going through addDevice. The
        // text above would show "null dBm" instead.
        int rssi = rssiMap.get(device);
        // The thresholds give five levels. For example, -80 dBm is medium, -65 is high and -60 is
        // full.
        if (rssi < -85) {
            holder.imageViewSignalLevel.setImageResource(R.drawable.ic_action_signal_low);
        } else if (rssi < -78) {
            holder.imageViewSignalLevel.setImageResource(R.drawable.ic_action_signal_medium);
        } else if (rssi < -70) {
            holder.imageViewSignalLevel.setImageResource(R.drawable.ic_action_signal_medium2);
        } else if (rssi < -63) {
            holder.imageViewSignalLevel.setImageResource(R.drawable.ic_action_signal_high);
        } else {
            holder.imageViewSignalLevel.setImageResource(R.drawable.ic_action_signal_full);
        }
    }

    /**
     * Registrar el listener que rep els clics dels items
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return devices.size();
    }

    // Provide a reference to the views for each data item: las vistes de dins d'un item
    // Complex data items may need more than one view per item and
    // provide access to all the views for a data item in a view holder.
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewDeviceName, textViewDeviceAddress, textViewDeviceRSSI;
        private Button buttonConnect;
        private ImageView imageViewSignalLevel;

        private ViewHolder(View v) {
            super(v);

            textViewDeviceName = v.findViewById(R.id.device_name);
            textViewDeviceAddress = v.findViewById(R.id.device_address);
            textViewDeviceRSSI = v.findViewById(R.id.device_RSSI);
            buttonConnect = v.findViewById(R.id.button_clear_bonded_device);
            imageViewSignalLevel = v.findViewById(R.id.imageViewSignalLevel);
        }
    }

    /**
     * Afegir un dispositiu extret i el valor del seu RSSI
     * @param rssi RSSI en dBm
     */
    public void addDevice(BluetoothDevice device, int rssi) {

        // Keeps the list free of duplicates. A device seen again only has its RSSI refreshed.
        if (!devices.contains(device)) {
            devices.add(device);
        }

        // Adding a device does not notify the adapter, so the caller must refresh the view.
        rssiMap.put(device, rssi);
    }

    /**
     * @return get device name of given position
     */
    public String getDeviceName(int position) {

        return devices.get(position).getName();
    }

    /**
     * Netejar el RecyclerView de la llista de dispositius Bluetooth
     */
    public void clear() {
        // The RSSI map is not cleared, so old readings stay until the device is seen again.
        devices.clear();
    }
}

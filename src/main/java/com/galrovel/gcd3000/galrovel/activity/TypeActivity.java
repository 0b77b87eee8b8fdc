/*
 * Builds a form screen for reporting a point of interest: the user picks five coded options
 * (action, type, position, direction, speed limit) and up to three pictures, then uploads them
 * with a map location. The inner adapter draws each ListView row from the activity's selection
 * fields, and tapping a row opens a choice dialog. The chosen index becomes the numeric parameter
 * and its label becomes the row's display text. Pictures come from the gallery picker; the camera
 * path saves a photo and then sends the user to the picker. On send, the parameters, picture bytes
 * and MapsActivity.clickPosition go to a NetworkThread, whose reply comes back through a Handler
 * that hides the progress overlay and shows a result dialog.
 */
package com.galrovel.gcd3000.galrovel.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.activity.MyActivity;
import com.galrovel.gcd3000.galrovel.network.NetworkCode;
import com.galrovel.gcd3000.galrovel.network.NetworkThread;
import com.galrovel.gcd3000.galrovel.setting.ServerSetting;
import com.galrovel.gcd3000.galrovel.widgets.Log;
import com.galrovel.gcd3000.util.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TypeActivity extends MyActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private String TAG = getClass().getSimpleName();
    
    /**
     * Send button; its click validates the five selections and starts the upload.
     */
    private Button btnSend ;
    private ImageButton btnBack ;
    /**
     * Shows the six form rows held in list, drawn by myListAdapter.
     */
    private ListView listType ;
    private MyListAdapter myListAdapter ;
    
    /**
     * Row positions in the ListView. They must match the order in which initData adds the rows,
     * because both getView and onItemClick switch on the raw position.
     */
    private final int ITEM_ACTION = 0 ;
    private final int ITEM_TYPE = 1 ;
    private final int ITEM_POSITION = 2 ;
    private final int ITEM_DIRECTION = 3 ;
    private final int ITEM_SPEED_LIMIT = 4 ;
    private final int ITEM_PICTURE = 5 ;
    
    /**
     * Display labels of the current choices, copied into each row's "select" entry whenever the
     * row is drawn; an empty string means nothing has been chosen yet.
     */
    private String d_selectItem_action, d_selectItem_type, d_selectItem_position, d_selectItem_direction, d_selectItem_speedLimit ;
    /**
     * Index of the chosen option within its dialog's items array, sent to the server as the field
     * value; -1 means not chosen and blocks sending.
     */
    private int paramAction, paramType, paramPosition, paramDirection, paramSpeedLimit ;
    
    /**
     * Absolute file paths of the pictures to upload. Each successful picker result replaces the
     * list, and a multi-select result of more than three items is rejected.
     */
    private List<String> imgPathList ;
    
    private final int REQUEST_CAMERA = 200 ;
    private final int REQUEST_PICTURE = 201 ;
    /**
     * Output location handed to the camera app; it is kept in a field because onActivityResult
     * needs it after the camera returns.
     */
    private Uri imageUri ;
    
    /**
     * Progress overlay shown while an upload is in flight and hidden when the handler receives any
     * reply.
     */
    private RelativeLayout type_RL_upload = null ;
    
    /**
     * Row models, each holding a "name" and a "select" entry; the same list object is shared with
     * the adapter.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<>();
    
    /**
     * The currently open choice dialog and message dialog, kept so that a new one can close the
     * old one and onDestroy can close both.
     */
    private AlertDialog itemSelect = null ;
    private AlertDialog notify = null ;
    
    /**
     * Receives the network thread's reply; it is built in onCreate, so it runs its callback on the
     * main thread.
     */
    private Handler handler ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全螢幕
        
        setContentView(R.layout.activity_type);
        
        // The views must be found before initData attaches the adapter and before initHandler
        // registers listeners on them.
        initView();
        initData();
        initHandler();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Closes any dialog that is still showing so that none outlives the activity window.
        dismiss();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating anything, so the options menu is enabled but has no
        // entries.
        return true;
    }
    
    private void initView()
    {
        btnSend = findViewById(R.id.btnSend);
        btnBack = findViewById(R.id.btnBack);
        listType = findViewById(R.id.listType);
        type_RL_upload = findViewById(R.id.type_RL_upload);
    }
    
    private void initData()
    {
        // -1 marks every parameter as not chosen; the send check tests for exactly this value.
        paramAction = -1 ;
        paramType = -1 ;
        paramPosition = -1 ;
        paramDirection = -1 ;
        paramSpeedLimit = -1 ;
        
        d_selectItem_action = "" ;
        d_selectItem_type = "" ;
        d_selectItem_position = "" ;
        d_selectItem_direction = "" ;
        d_selectItem_speedLimit = "" ;
        
        // Created before the picture row is built, because that row's text is computed from its
        // size.
        imgPathList = new ArrayList<>();
        
        HashMap<String, String> map = new HashMap<>(); // 動作
        map.put("name", getString(R.string.string_t_item_action));
        map.put("select", d_selectItem_action);
        list.add(map);
        
        map = new HashMap<>(); // 拍攝類型
        map.put("name", getString(R.string.string_t_item_type));
        map.put("select", d_selectItem_type);
        list.add(map);
        
        map = new HashMap<>(); // 位置
        map.put("name", getString(R.string.string_t_item_position));
        map.put("select", d_selectItem_position);
        list.add(map);
        
        map = new HashMap<>(); // 方向
        map.put("name", getString(R.string.string_t_item_direction));
        map.put("select", d_selectItem_direction);
        list.add(map);
        
        map = new HashMap<>(); // 速限
        map.put("name", getString(R.string.string_t_item_speed_limit));
        map.put("select", d_selectItem_speedLimit);
        list.add(map);
        
        map = new HashMap<>(); // 上傳圖片
        map.put("name", getString(R.string.string_t_item_picture));
        // Starts as "0 / 3"; getView recomputes this text from imgPathList on every redraw.
        map.put("select", imgPathList.size() + " / 3" + " 張");
        list.add(map);
        
        // The adapter receives the same list reference, so later changes to the maps show up after
        // notifyDataSetChanged.
        myListAdapter = new MyListAdapter(this, list);
        listType.setAdapter(myListAdapter);
    }
    
    private void initHandler()
    {
        btnSend.setOnClickListener(this);
        btnBack.setOnClickListener(this);
        listType.setOnItemClickListener(this);
        // Registering a listener makes the overlay clickable, so while it is visible it absorbs
        // taps meant for the views beneath; onClick has no case for its id, so those taps do
        // nothing.
        type_RL_upload.setOnClickListener(this);
        
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // A reply that arrives after the user has left this screen shows nothing.
                if(isFinishing())
                {
                    return false;
                }
                // The overlay is hidden for every reply, including FAIL and unknown codes.
                checkProgressBar(false);
                
                switch (msg.what)
                {
                    case NetworkCode.SUCCESS:
                        JSONObject jObj = null ;
                        try
                        {
                            // For SUCCESS, msg.obj is expected to be the server's JSON text, and
                            // it must contain both "status" and "error" as integers. A parse
                            // failure is only printed, so the user sees no dialog.
                            jObj = new JSONObject((String) msg.obj);
                            int status = jObj.getInt("status");
                            int error = jObj.getInt("error");
                            Log.v(TAG, "POI上傳 status: " + status);
                            Log.v(TAG, "POI上傳 error: " + error);
                            
                            if(status == 1)
                            {
                                if(error == 0)
                                {
                                    Log.v(TAG, "POI上傳成功");
                                    // The boolean overload is used here; true makes the confirm
                                    // button close this screen.
                                    displayDialogOfNotify(getString(R.string.string_t_dialog_title_app_name), getString(R.string.string_t_dialog_msg_upload_successful), true) ;
                                }
                            }
                            else
                            {
                                Log.v(TAG, "POI上傳失敗");
                                // Any status other than 1 shows the error text that
                                // Tool.webErrorMessage maps from the error code; the dialog stays
                                // on this screen after confirm.
                                displayDialogOfNotify(getString(R.string.string_t_dialog_title_app_name), Tool.webErrorMessage(TypeActivity.this, String.valueOf(error)), false) ;
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        
                        break ;
                    case NetworkCode.FAIL:
                        // A failed request is only logged; the overlay has already been hidden
                        // above.
                        Log.v(TAG, "POI上傳失敗");
                        break ;
                    default:
                        break ;
                }
                return false;
            }
        });
    }
    
    /**
     * Renders the six fixed rows. It reads the activity's selection fields directly, so those
     * fields, not the maps, are the source of each row's value text.
     */
    private class MyListAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;
        /**
         * The activity's row list, shared by reference.
         */
        private ArrayList<HashMap<String, String>> list ;
        private Context context ;
        
        public MyListAdapter(Context context, ArrayList<HashMap<String, String>> list)
        {
            this.inflater = LayoutInflater.from(context);
            this.context = context ;
            this.list = list ;
        }
        
        @Override
        public int getCount()
        {
            return list.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return list.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0 ;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder ;
            
            // A recycled row view is reused, so every branch below sets button visibility
            // explicitly to undo whatever state the previous row left on it.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_adapter, null);
            }
            // Looks the child views up afresh on each call; nothing is stored on the view as a
            // tag.
            holder = new ViewHolder(
                    convertView.findViewById(R.id.tvItem),
                    convertView.findViewById(R.id.imLeft),
                    convertView.findViewById(R.id.tvDisplay),
                    convertView.findViewById(R.id.btnAdd),
                    convertView.findViewById(R.id.btnClear)
            );
            
            holder.tvItem.setText(list.get(position).get("name"));
            
            if(position == ITEM_ACTION)
            {
                // Copies the current label into the model before showing it, so the map always
                // mirrors the activity field at draw time.
                list.get(position).put("select", d_selectItem_action);
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.GONE);
                holder.btnClear.setVisibility(View.GONE);
                
            }
            else if(position == ITEM_TYPE)
            {
                list.get(position).put("select", d_selectItem_type);
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.GONE);
                holder.btnClear.setVisibility(View.GONE);
            }
            else if(position == ITEM_POSITION)
            {
                list.get(position).put("select", d_selectItem_position);
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.GONE);
                holder.btnClear.setVisibility(View.GONE);
            }
            else if(position == ITEM_DIRECTION)
            {
                list.get(position).put("select", d_selectItem_direction);
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.GONE);
                holder.btnClear.setVisibility(View.GONE);
            }
            else if(position == ITEM_SPEED_LIMIT)
            {
                list.get(position).put("select", d_selectItem_speedLimit);
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.GONE);
                holder.btnClear.setVisibility(View.GONE);
            }
            else if(position == ITEM_PICTURE)
            {
                // The picture count is taken from imgPathList at draw time; for example, two
                // stored paths show "2 / 3 張".
                list.get(position).put("select", imgPathList.size() + " / 3" + " 張");
                holder.tvDisplay.setText(list.get(position).get("select"));
                holder.btnAdd.setVisibility(View.VISIBLE);
                holder.btnAdd.setText(getString(R.string.string_t_listView_btn_add_picture));
                // Only the picture row shows Add and Clear, and both route to the activity's
                // onClick through their ids btnAdd and btnClear.
                holder.btnAdd.setOnClickListener((TypeActivity)context);
                
                holder.btnClear.setVisibility(View.VISIBLE);
                holder.btnClear.setText(getString(R.string.string_t_listView_btn_clear_picture));
                holder.btnClear.setOnClickListener((TypeActivity)context);
            }
            
            return convertView;
        }
        
        /**
         * Groups the row's child views for use within one getView call.
         */
        public class ViewHolder
        {
            TextView tvItem ;
            ImageView imLeft ;
            TextView tvDisplay ;
            Button btnAdd ;
            Button btnClear ;
            
            public ViewHolder(TextView tvItem, ImageView imLeft, TextView tvDisplay, Button btnAdd, Button btnClear)
            {
                this.tvItem = tvItem ;
                this.imLeft = imLeft ;
                this.tvDisplay = tvDisplay ;
                this.btnAdd = btnAdd ;
                this.btnClear = btnClear ;
            }
        }
    }
    
    /**
     * Records a dialog choice in the matching label and parameter fields and then asks the list to
     * redraw. ITEM_PICTURE has no case here, so calling it with that item only triggers the redraw
     * that refreshes the picture count.
     */
    private void updateUI(int item, String select, int param)
    {
        switch (item)
        {
            case ITEM_ACTION:
                d_selectItem_action = select ;
                paramAction = param ;
                break;
            case ITEM_TYPE:
                d_selectItem_type = select ;
                paramType = param ;
                break;
            case ITEM_POSITION:
                d_selectItem_position = select ;
                paramPosition = param ;
                break;
            case ITEM_DIRECTION:
                d_selectItem_direction = select ;
                paramDirection = param ;
                break;
            case ITEM_SPEED_LIMIT:
                d_selectItem_speedLimit = select ;
                paramSpeedLimit = param ;
                break;
        }
        myListAdapter.notifyDataSetChanged();
    }
    
    /**
     * Switches only between VISIBLE and INVISIBLE. Showing acts only when the overlay is
     * INVISIBLE, and hiding acts only when it is VISIBLE, so repeated calls are harmless.
     */
    private void checkProgressBar(boolean isDisplay)
    {
        if(isDisplay)
        {
            if(type_RL_upload.getVisibility() == View.INVISIBLE)
            {
                type_RL_upload.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if(type_RL_upload.getVisibility() == View.VISIBLE)
            {
                type_RL_upload.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Builds the option labels for the tapped row and opens a choice dialog. The order of each
     * array fixes the number sent to the server: for speed, the third entry (index 2) becomes
     * paramSpeedLimit = 2.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        switch (position)
        {
            case ITEM_SPEED_LIMIT:
                // Eleven speed-limit labels; index 0 is the highest speed resource and index 10
                // the lowest.
                String items[] = new String[11];
                items[0] = getString(R.string.string_t_dialog_item_speed_limit_120);
                items[1] = getString(R.string.string_t_dialog_item_speed_limit_110);
                items[2] = getString(R.string.string_t_dialog_item_speed_limit_100);
                items[3] = getString(R.string.string_t_dialog_item_speed_limit_90);
                items[4] = getString(R.string.string_t_dialog_item_speed_limit_80);
                items[5] = getString(R.string.string_t_dialog_item_speed_limit_70);
                items[6] = getString(R.string.string_t_dialog_item_speed_limit_60);
                items[7] = getString(R.string.string_t_dialog_item_speed_limit_50);
                items[8] = getString(R.string.string_t_dialog_item_speed_limit_40);
                items[9] = getString(R.string.string_t_dialog_item_speed_limit_30);
                items[10] = getString(R.string.string_t_dialog_item_speed_limit_20);
                displayDialogOfItemSelect(ITEM_SPEED_LIMIT, items);
                break;
            case ITEM_DIRECTION:
                // The items variable declared in the speed case stays in scope for later cases, so
                // it is reassigned here rather than redeclared.
                items = new String[3];
                items[0] = getString(R.string.string_t_dialog_item_forward);
                items[1] = getString(R.string.string_t_dialog_item_reverse);
                items[2] = getString(R.string.string_t_dialog_item_two_way);
                displayDialogOfItemSelect(ITEM_DIRECTION, items);
                break;
            case ITEM_POSITION:
                items = new String[7];
                items[0] = getString(R.string.string_t_dialog_item_general_road);
                items[1] = getString(R.string.string_t_dialog_item_highway);
                items[2] = getString(R.string.string_t_dialog_item_expressway);
                items[3] = getString(R.string.string_t_dialog_item_above_viaduct);
                items[4] = getString(R.string.string_t_dialog_item_under_viaduct);
                items[5] = getString(R.string.string_t_dialog_item_tunnel_inter);
                items[6] = getString(R.string.string_t_dialog_item_tunnel_exit);
                displayDialogOfItemSelect(ITEM_POSITION, items);
                break;
            case ITEM_TYPE:
                items = new String[5];
                items[0] = getString(R.string.string_t_dialog_item_fixed_camera);
                items[1] = getString(R.string.string_t_dialog_item_mobile_camera);
                items[2] = getString(R.string.string_t_dialog_item_start_of_interval);
                items[3] = getString(R.string.string_t_dialog_item_end_of_interval);
                items[4] = getString(R.string.string_t_dialog_item_illegal_photography);
                displayDialogOfItemSelect(ITEM_TYPE, items);
                break;
            case ITEM_ACTION:
                items = new String[3];
                items[0] = getString(R.string.string_t_dialog_item_add);
                items[1] = getString(R.string.string_t_dialog_item_remove);
                items[2] = getString(R.string.string_t_dialog_item_modify);
                displayDialogOfItemSelect(ITEM_ACTION, items);
                break;
        }
    }
    
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btnSend://送出
                // All five choices must be made; any parameter still at -1 shows the no-selection
                // toast and sends nothing.
                if(paramType == -1 || paramPosition == -1 || paramDirection == -1 || paramAction == -1 || paramSpeedLimit == -1)
                {
                    Toast.makeText(TypeActivity.this, R.string.no_select, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The upload needs a location chosen on the map screen; without it only a
                    // toast is shown.
                    if(MapsActivity.clickPosition != null)
                    {
                        checkProgressBar(true);
                        
                        // POI上傳
                        SharedPreferences accountInfo = getSharedPreferences("AccountInfo", Context.MODE_PRIVATE);
                        String url = ServerSetting.URL_NEW_REPORT_POI;
                        HashMap<String, String> mapParam = new HashMap<>();
                        // The stored "token" value is sent as user_id, or an empty string if none
                        // is stored.
                        mapParam.put("user_id", accountInfo.getString("token", ""));
                        mapParam.put("type", String.valueOf(paramType));
                        mapParam.put("position", String.valueOf(paramPosition));
                        mapParam.put("dir", String.valueOf(paramDirection));
                        mapParam.put("action", String.valueOf(paramAction));
                        // Sends the speed label with its last two characters removed, so the label
                        // must be at least two characters long or substring throws.
                        mapParam.put("speed", d_selectItem_speedLimit.substring(0, d_selectItem_speedLimit.length() - 2));
                        mapParam.put("latitude", String.valueOf(MapsActivity.clickPosition.latitude));
                        mapParam.put("longitude", String.valueOf(MapsActivity.clickPosition.longitude));
                        // Each stored path is turned into a file URI and converted to image bytes
                        // by Tool.getImageByteData with the arguments 480 and 680, one array per
                        // picture, in list order.
                        List<byte[]> listByteData = new ArrayList<>();
                        for(int i=0; i<imgPathList.size(); i++)
                        {
                            byte [] bArray = Tool.getImageByteData(TypeActivity.this, Uri.parse("file://" + imgPathList.get(i)), 480, 680);
                            listByteData.add(bArray);
                        }
                        
                        // The message is obtained from handler, so the thread's reply is
                        // dispatched to the callback built in initHandler.
                        new NetworkThread(url, mapParam, listByteData, handler.obtainMessage()).start();
                    }
                    else
                    {
                        Toast.makeText(TypeActivity.this, R.string.positioning_data_not_obtained, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.btnBack://返回
                TypeActivity.this.finish();
                break;
            case R.id.btnAdd:// 開啟相機或相簿
                // Only these two labels exist, and the dialog callback tells them apart by
                // comparing the chosen text with the same string resources.
                String items[] = new String[2];
                items[0] = getString(R.string.string_t_dialog_item_select_camera);
                items[1] = getString(R.string.string_t_dialog_item_select_picture);
                displayDialogOfItemSelect(ITEM_PICTURE, items);
                break;
            case R.id.btnClear:
                // The "clear" action makes the confirm button empty imgPathList and refresh the
                // count.
                displayDialogOfNotify(getString(R.string.string_t_dialog_title_app_name), getString(R.string.string_t_dialog_title_delete_all_picture), "clear");
                break;
        }
    }
    
    /**
     * Starts the camera with an output URI for a new file named by the current time in
     * milliseconds. Either a missing folder or a missing URI shows the same toast and starts
     * nothing.
     */
    private void openCapture()
    {
        File file = Tool.checkFolder() ;
        if(file != null)
        {
            // Stored in the field before launching, because onActivityResult reads it back from
            // here.
            imageUri = Tool.getUriForFile(this, new File(file.getAbsolutePath(), System.currentTimeMillis() + ".jpg"));
            if(imageUri != null)
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
            else
            {
                Toast.makeText(this, R.string.string_t_toast_image_path_not_obtained, Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.string_t_toast_image_path_not_obtained, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Opens a content chooser for images. With multiple selection allowed, the result arrives
     * either as a single URI in getData or as several in ClipData, and onActivityResult handles
     * both forms.
     */
    private void openPicture()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 多選
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.string_t_intent_chooser_picture)), REQUEST_PICTURE);
    }
    
    /**
     * Shows a list dialog for one form row after closing any choice dialog that is still open. The
     * final item and items parameters are captured by the click listener, which decides which
     * field the chosen index updates.
     */
    private void displayDialogOfItemSelect(final int item, final String[] items)
    {
        if(itemSelect != null)
        {
            if(itemSelect.isShowing())
            {
                itemSelect.dismiss();
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int index)
            {
                switch (item)
                {
                    case ITEM_ACTION:// 動作
                        // The chosen index is stored as the parameter and the item's text as the
                        // display label.
                        updateUI(ITEM_ACTION, items[index], index);
                        break;
                    case ITEM_TYPE:// 拍攝類型
                        updateUI(ITEM_TYPE, items[index], index);
                        break;
                    case ITEM_POSITION:// 位置
                        updateUI(ITEM_POSITION, items[index], index);
                        break;
                    case ITEM_DIRECTION:// 方位
                        updateUI(ITEM_DIRECTION, items[index], index);
                        break;
                    case ITEM_SPEED_LIMIT:// 速限
                        updateUI(ITEM_SPEED_LIMIT, items[index], index);
                        break;
                    case ITEM_PICTURE:// 選 相機/相簿
                        // The choice is identified by comparing labels with the string resources,
                        // not by index.
                        if(items[index].equals(getString(R.string.string_t_dialog_item_select_camera)))
                        {
                            openCapture();
                        }
                        else if(items[index].equals(getString(R.string.string_t_dialog_item_select_picture)))
                        {
                            openPicture();
                        }
                        break;
                }
                dialog.dismiss();
            }
        });
        // Backing out of a form-row dialog shows the no-selection toast; backing out of the
        // camera/gallery choice shows nothing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if(item != ITEM_PICTURE)
                {
                    Toast.makeText(TypeActivity.this, R.string.no_select, Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        itemSelect = builder.create();
        itemSelect.show();
    }
    
    /**
     * Confirmation dialog whose confirm button runs a named action. "picture" opens the gallery
     * and "clear" empties the picture list; any other string only closes the dialog.
     */
    private void displayDialogOfNotify(String title, String msg, final String action)
    {
        if(notify != null)
        {
            if(notify.isShowing())
            {
                notify.dismiss();
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancelable, so only the two buttons can close it.
        builder.setCancelable(false) ;
        builder.setPositiveButton(getString(R.string.string_t_dialog_btn_confirm), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (action)
                {
                    case "picture": // 確認開相簿
                        openPicture();
                        break;
                    case "clear": // 確認清除圖片
                        imgPathList.clear();
                        // Passing ITEM_PICTURE just redraws the list, which makes the picture row
                        // show "0 / 3".
                        updateUI(ITEM_PICTURE, null, -1);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.string_t_dialog_btn_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        notify = builder.create();
        notify.show();
    }
    
    /**
     * Result dialog with a single confirm button. When isSuccess is true, confirming also finishes
     * the activity and leaves the screen.
     */
    private void displayDialogOfNotify(String title, String msg, final boolean isSuccess)
    {
        if(notify != null)
        {
            if(notify.isShowing())
            {
                notify.dismiss();
            }
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false) ;
        builder.setPositiveButton(getString(R.string.string_t_dialog_btn_confirm), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // 確認
                dialog.dismiss();
                if(isSuccess)
                {
                    TypeActivity.this.finish();
                }
            }
        });
        notify = builder.create();
        notify.show();
    }
    
    /**
     * Closes whichever of the two tracked dialogs is still showing; a null or hidden dialog is
     * skipped.
     */
    private void dismiss()
    {
        if(itemSelect != null)
        {
            if(itemSelect.isShowing())
            {
                itemSelect.dismiss();
            }
        }
        
        if(notify != null)
        {
            if(notify.isShowing())
            {
                notify.dismiss();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result changes nothing, so the previous picture selection stays.
        if(resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CAMERA:
                    // 將拍攝的照片加入媒體庫
                    if(imageUri != null)
                    {
                        try
                        {
                            // Decodes the photo written to imageUri and inserts a copy into the
                            // media store. If the file cannot be opened, the error is printed and
                            // the flow goes on to the broadcast and dialog anyway.
                            Bitmap imageBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));
                            MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, "file", "image_file");
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        // 廣播刷新相簿
                        Intent intent =new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
                        sendBroadcast(intent);
                    }
                    
                    // The photo is not added to imgPathList here; the user is asked to open the
                    // gallery and pick it along with any other images.
                    displayDialogOfNotify(getString(R.string.string_t_dialog_title_app_name), getString(R.string.string_t_dialog_title_open_picture), "picture");
                    break;
                case REQUEST_PICTURE:
                    // Clearing first makes each pick replace the earlier selection instead of
                    // adding to it.
                    imgPathList.clear();
                    
                    if(data != null)
                    {
                        if(data.getData() != null) // 單選
                        {
                            // A path that cannot be resolved or points to a missing file is
                            // skipped, so the count can end up lower than the number of images
                            // picked.
                            String path = Tool.getPath(this, data.getData());
                            if (path != null && new File(path).exists())
                            {
                                imgPathList.add(path);
                            }
                        }
                        else // 多選
                        {
                            ClipData clipData = data.getClipData();
                            if(clipData != null)
                            {
                                // More than three picked images rejects the whole selection. For
                                // example, four images show the toast and leave the list empty, so
                                // the row reads "0 / 3".
                                if(clipData.getItemCount() <= 3)
                                {
                                    for(int i=0; i<clipData.getItemCount(); i++)
                                    {
                                        String path = Tool.getPath(this, clipData.getItemAt(i).getUri());
                                        if (path != null && new File(path).exists())
                                        {
                                            imgPathList.add(path);
                                        }
                                    }
                                }
                                else
                                {
                                    Toast.makeText(TypeActivity.this, R.string.string_t_toast_quantity_exceeds, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    
                    // Refreshes the picture row so its count matches the new imgPathList size.
                    updateUI(ITEM_PICTURE, null, -1);
                    break;
            }
        }
    }
}

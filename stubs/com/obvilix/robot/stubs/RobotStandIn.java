package com.obvilix.robot.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obvilix.robot.net.Event;
import com.obvilix.robot.utils.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the robot that keeps the block programs (the robot and its cloud link are outside this code).
 * It takes the three request broadcasts that BlocklyListActivity sends (Constants.BLOCKLY_ACTION_*_REQ, extra
 * "data" = {"cmd":"/robot/push","command":{"cmd":...,"rid":...,"data":...}}), keeps the programs in memory and
 * answers with the broadcasts Event.blocklyQueryList / blocklyUpdateList / blocklyDelList, extra "data":
 * {"ret":0,"data":"[programs as a JSON string]"} for a query, {"ret":0} for a rename (by id) or a delete (ids in a
 * JSON array). Rename and delete really change its list. setRet makes it answer another ret (and change
 * nothing); setAnswer(false) makes it keep silent.
 */
public class RobotStandIn extends BroadcastReceiver {

    private final List<JSONObject> programs = new ArrayList<>();
    private int nextId = 1;
    private volatile int ret = 0;
    private volatile boolean answer = true;

    /** Registers a new stand-in with the context for the three request actions. */
    public static RobotStandIn register(Context context) {
        RobotStandIn robot = new RobotStandIn();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.BLOCKLY_ACTION_QUERY_LIST_REQ);
        filter.addAction(Constants.BLOCKLY_ACTION_UPDATE_LIST_REQ);
        filter.addAction(Constants.BLOCKLY_ACTION_DEL_LIST_REQ);
        context.registerReceiver(robot, filter);
        return robot;
    }

    /** Adds a program (times in epoch milliseconds) and returns its id. */
    public synchronized int add(String name, long createTime, long updateTime, String content) {
        try {
            JSONObject program = new JSONObject();
            program.put("id", nextId);
            program.put("blocklyName", name);
            program.put("createTime", String.valueOf(createTime));
            program.put("updateTime", String.valueOf(updateTime));
            program.put("content", content);
            programs.add(program);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return nextId++;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (!answer) return;
        try {
            String data = new JSONObject(intent.getStringExtra("data")).getJSONObject("command").optString("data");
            JSONObject reply = new JSONObject();
            reply.put("ret", ret);
            Event event;
            if (Constants.BLOCKLY_ACTION_QUERY_LIST_REQ.equals(intent.getAction())) {
                event = Event.blocklyQueryList;
                if (ret == 0) reply.put("data", new JSONArray(programs).toString());
            } else if (Constants.BLOCKLY_ACTION_UPDATE_LIST_REQ.equals(intent.getAction())) {
                event = Event.blocklyUpdateList;
                if (ret == 0) rename(new JSONObject(data));
            } else {
                event = Event.blocklyDelList;
                if (ret == 0) delete(new JSONArray(data));
            }
            Intent out = new Intent(event.name());
            out.setPackage(context.getPackageName());
            out.putExtra("data", reply.toString());
            context.sendBroadcast(out);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad request: " + intent.getStringExtra("data"), e);
        }
    }

    /** The program with the sent id takes the sent name, update time and content. */
    private void rename(JSONObject sent) throws JSONException {
        for (JSONObject program : programs) {
            if (program.getInt("id") == sent.getInt("id")) {
                program.put("blocklyName", sent.getString("blocklyName"));
                program.put("updateTime", sent.getString("updateTime"));
                program.put("content", sent.opt("content"));
            }
        }
    }

    private void delete(JSONArray ids) throws JSONException {
        List<Integer> idList = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) idList.add(ids.getInt(i));
        for (Iterator<JSONObject> it = programs.iterator(); it.hasNext(); ) {
            if (idList.contains(it.next().getInt("id"))) it.remove();
        }
    }
}

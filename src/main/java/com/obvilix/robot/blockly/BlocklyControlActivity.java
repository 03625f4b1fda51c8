/*
 * Shows the program passed under the "blocklyBean" extra in two text views; the back view only
 * calls finish, returning to whichever screen started this one.
 */
package com.obvilix.robot.blockly;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvilix.robot.R;

/**
 * 编程编辑页：显示传入的编程（名称与内容），空的编程即新建；返回键回到列表
 */
public class BlocklyControlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockly_control);
        BlocklyBean blocklyBean = (BlocklyBean) getIntent().getSerializableExtra("blocklyBean");
        TextView tvName = (TextView) findViewById(R.id.blockly_control_name);
        TextView tvContent = (TextView) findViewById(R.id.blockly_control_content);
        // A missing bean or an empty name counts as new: the name shows blockly_new and the
        // content is not set, even if the bean carries some.
        if (blocklyBean == null || TextUtils.isEmpty(blocklyBean.getBlocklyName())) {
            tvName.setText(R.string.blockly_new);
        } else {
            // A null content leaves the content view empty.
            tvName.setText(blocklyBean.getBlocklyName());
            tvContent.setText(blocklyBean.getContent());
        }
        findViewById(R.id.blockly_control_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

/*
 * Opens the OnekeyShare screen with fixed title and text, uses url both as the link and as the
 * title link, and attaches a QR image from FileUtils.FilePath whose name is imagename plus a fixed
 * suffix.
 */
package com.selrorel.hbwaterclean.utils;

import android.content.Context;

import cn.sharesdk.onekeyshare.OnekeyShare;

public class ShareUtils {
	public static void Share(Context context,String url, String imagename) {
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题，印象笔记、邮箱、信息、微信、人人网和QQ空间使用
		oks.setTitle("扫码去注册服乐优净水器账号");
		// text是分享文本，所有平台都需要这个字段
		oks.setText("扫码去注册服乐优净水器账号,有惊喜哟~");
		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath(FileUtils.FilePath+imagename+"的服乐优二维码.png");
		oks.setUrl(url);
		// url仅在微信（包括好友和朋友圈）中使用，否则可以不提供
		oks.setTitleUrl(url);

		// 启动分享GUI
		oks.show(context);
	}

}

package com.qualarel.unity;

public final class R
{
	private R()
	{

	}

	public static final class id
	{
		public static final int native_share_app_icon = 2131297177; // 0x7f090399
		public static final int native_share_app_name = 2131297178; // 0x7f09039a
		public static final int native_share_grid_view_holder = 2131297179; // 0x7f09039b

		private id()
		{

		}
	}

	public static final class layout
	{
		public static final int native_share_custom_dialog_holder = 2131493114; // 0x7f0c00fa
		public static final int native_share_grid_element = 2131493115; // 0x7f0c00fb
		public static final int native_share_grid_view = 2131493116; // 0x7f0c00fc

		private layout()
		{

		}
	}

	public static final class style
	{
		public static final int Theme_NativeShareTransparent = 2131952312; // 0x7f1302b8

		private style()
		{

		}
	}
}

/**
 * Constant text the game shows on screen, as fixed arrays: the story, controls and publisher lines
 * of the intro screen, split into short rows of about ten characters each, with empty strings as
 * blank rows; the save result messages, success at index 0 and failure at index 1; the action and
 * battle command menus; the status labels, with the header first; and the main menu entries.
 */
public class GameStrings {

	public static final String introText[] = {
		"剧情概要："
		,"　　你乘坐的观光游艇"
		,"由于被海难摧毁，你在"
		,"这次海难事故中幸存下"
		,"来，被海流冲到一座荒"
		,"岛一角的沙滩上，而这"
		,"个荒岛竟然是恐怖份子"
		,"的一个秘密基地。现在"
		,"，你必须在这岛上利用"
		,"所有资源，善用个人的"
		,"能力，探索荒岛，制造"
		,"工具，躲避或消灭恐怖"
		,"分子，成功逃离出这个"
		,"无人岛。"
		,""
		,"操作说明："
		,"游戏主界面中，左右键"
		,"移动指令，确定键或 5 "
		,"数字键选择指令，左软"
		,"键显示菜单。对话框中"
		,"左软键或确定键选择菜"
		,"单，右软键返回上级界"
		,"面。可以分别使用〈探"
		,"索〉探索场所、〈移动"
		,"〉去各场景，〈物品〉"
		,"使用、装备或组合目前"
		,"收集的物品以及可以在"
		,"场景中使用特殊物品。"
		,"界面中蓝色小球后的数"
		,"字为精力值，红色小球"
		,"后的数字为体力值。"
		,"精力为 0 时不能移动"
		,"或探索，需要使用物品"
		,"治疗补充精力后方可继", "续。", ""
		,"客服信息："
		,"示例公司中国大陆地区"
		,"独家代理发行。"
		,"电话："
		,"    010-55501234"
		,"Email："
		,"    service@publisher.example"
		,""		
		,"内容提供："
		,"示例工作室（ExampleSoft）"
		,""
		,"敬请期待更加精彩的"
		,"反恐英雄之呼啸列车"
	};

	// 保存游戏提示
	public static final String saveMessages[] = {
		"游戏已保存成功",
		"游戏保存失败！"
	};
	
	// 操作指令
	public static final String actionMenu[] = {
		"查看","对话","物品","战斗"
	};

	// 战斗操作指令
	public static final String battleMenu[] = {
		"攻击","防御","物品","逃跑"
	};
	
	// 状态描述
	public static final String statusLabels[] = {
			 "当前状态" ,"体力","精力","攻击","防御","武器","防具"
	};
	
	// 主菜单
	public static final String mainMenu[] = {
		"保存游戏", "载入游戏", "游戏帮助", "退出游戏"
	};
	
}

package com.ralsalin.protocol.widget

/**
 * 小组件英雄区插画数据
 */
object WidgetHeroData {

    /** key → 可用序号列表 */
    val 序号表: Map<String, List<Int>> = mapOf(
        "1_d" to listOf(1,2,4,5), "1_w" to listOf(1,2,3,4,5),
        "2_d" to listOf(1,2,3,4,5), "2_w" to listOf(1,2,3,4,5),
        "3_d" to listOf(1,2,3,4,5), "3_w" to listOf(1,2,3,4,5),
        "4_d" to listOf(1,2,3), "4_w" to listOf(1,2,3),
        "5_d" to listOf(1,2,3,4,5), "5_w" to listOf(1,2,3,4,5),
        "6_d" to listOf(1,2,3,4,5), "6_w" to listOf(1,2,3,4,5),
        "login_d" to listOf(1,2), "login_w" to listOf(1,2),
        "plan_d" to listOf(1,2), "plan_w" to listOf(1,2),
    )

    /** 浅底插画资源名 */
    val 浅底插画: Set<String> = setOf(
        "hk_1_d_4", "hk_1_w_2", "hk_1_w_3", "hk_1_w_4", "hk_1_w_5",
        "hk_6_d_2", "hk_6_d_4", "hk_6_d_5", "hk_6_w_2", "hk_6_w_4", "hk_6_w_5",
        "hk_login_d_1", "hk_login_d_2", "hk_login_w_1", "hk_login_w_2",
        "hk_plan_d_1", "hk_plan_d_2", "hk_plan_w_1", "hk_plan_w_2",
    )

    /** 资源名 → [中文文案, 英文文案] */
    val 文案: Map<String, List<String>> = mapOf(
        "hk_1_d_1" to listOf("心里有数吧？", "You know why."),
        "hk_1_d_2" to listOf("爱做不做？", "Do it or don't?"),
        "hk_1_d_4" to listOf("都到了就等你！？", "All here, waiting on you?!"),
        "hk_1_d_5" to listOf("还在刷手机？", "Still scrolling?"),
        "hk_1_w_1" to listOf("晚上见哦！", "See you tonight!"),
        "hk_1_w_2" to listOf("很想你（太空版）", "Missing you (space edition)"),
        "hk_1_w_3" to listOf("{name}？", "{name}?"),
        "hk_1_w_4" to listOf("飘去哪了？", "Where did you float off to?"),
        "hk_1_w_5" to listOf("叮！看一眼？", "Ding! Look?"),
        "hk_2_d_1" to listOf("等融化了..", "Melting from waiting.."),
        "hk_2_d_2" to listOf("还在吗？", "Still there?"),
        "hk_2_d_3" to listOf("当初多积极？", "So eager once?"),
        "hk_2_d_4" to listOf("就差一勾？", "One tick left?"),
        "hk_2_d_5" to listOf("装听不见？", "Can't hear me?"),
        "hk_2_w_1" to listOf("不早啦！", "It's late!"),
        "hk_2_w_2" to listOf("鸡块困了…", "Nugget's sleepy..."),
        "hk_2_w_3" to listOf("拉不动啦！", "Can't pull you!"),
        "hk_2_w_4" to listOf("水放好了！", "Water's ready!"),
        "hk_2_w_5" to listOf("一起洗嘛？", "Wash together?"),
        "hk_3_d_1" to listOf("{streak}真扔？", "Toss {streak}?"),
        "hk_3_d_2" to listOf("攒的不要了？", "Don't want it?"),
        "hk_3_d_3" to listOf("全勤呢？", "Perfect streak?"),
        "hk_3_d_4" to listOf("火要灭，躺吧", "Flame's dying. Nap on."),
        "hk_3_d_5" to listOf("我急你不急？", "I'm panicking. You?"),
        "hk_3_w_1" to listOf("快护不住了..", "Can't hold it much longer.."),
        "hk_3_w_2" to listOf("就差一格啦！", "One box left!"),
        "hk_3_w_3" to listOf("只剩{countdown}！", "{countdown} left!"),
        "hk_3_w_4" to listOf("{streak}别断！", "Keep {streak}!"),
        "hk_3_w_5" to listOf("你在哪啊！", "Where are you?!"),
        "hk_4_d_1" to listOf("你醒醒啊喂！", "Hey, wake up!"),
        "hk_4_d_2" to listOf("只剩{countdown}", "{countdown} left"),
        "hk_4_d_3" to listOf("手机拿起来！", "Pick up your phone!"),
        "hk_4_w_1" to listOf("真的要哭了", "I'm crying!"),
        "hk_4_w_2" to listOf("等你好久了…", "Waiting so long..."),
        "hk_4_w_3" to listOf("求求你了！", "Please!!"),
        "hk_5_d_1" to listOf("归零。满意？", "Zero. Happy?"),
        "hk_5_d_2" to listOf("意料之中。", "Called it."),
        "hk_5_d_3" to listOf("说好天天来？", "Every day, huh?"),
        "hk_5_d_4" to listOf("就这么长？", "That's it?"),
        "hk_5_d_5" to listOf("有本事重来", "Try again. If you can."),
        "hk_5_w_1" to listOf("还等得到你吗...", "Will you ever come..."),
        "hk_5_w_2" to listOf("石化了（实话了）", "Stoned (honestly)"),
        "hk_5_w_3" to listOf("拉我一把？", "Help me up?"),
        "hk_5_w_4" to listOf("我没哭...", "I'm not crying..."),
        "hk_5_w_5" to listOf("归零，但我在", "Zero. Still here!"),
        "hk_6_d_1" to listOf("别指望夸你", "No praise for you."),
        "hk_6_d_2" to listOf("难得靠谱！", "Wow, reliable?"),
        "hk_6_d_3" to listOf("明天接着查", "Checking tomorrow."),
        "hk_6_d_4" to listOf("行吧，过了。", "Fine. Pass."),
        "hk_6_d_5" to listOf("别吵我泡澡", "Don't bug me."),
        "hk_6_w_1" to listOf("全做完啦！", "All done!"),
        "hk_6_w_2" to listOf("躺平时间", "Chill time"),
        "hk_6_w_3" to listOf("抱抱{name}！", "Hug, {name}!"),
        "hk_6_w_4" to listOf("晚安啦！", "Nighty night!"),
        "hk_6_w_5" to listOf("洗得香香的！", "Smells so good!"),
        "hk_login_d_1" to listOf("你人呢？不登录我骂谁？", "Where are you? Who do I roast if you don't log in?"),
        "hk_login_d_2" to listOf("不登录？是怕被说中吗", "Not logging in? Afraid I'm right?"),
        "hk_login_w_1" to listOf("hi！等你登录噢", "Hi! Waiting for you to log in"),
        "hk_login_w_2" to listOf("在嘛？自我介绍一下", "You there? Introduce yourself"),
        "hk_plan_d_1" to listOf("护肤品没少买，/计划没有？？", "Bought plenty of skincare,/but no plan??"),
        "hk_plan_d_2" to listOf("拖多久了？还来不来？", "How long now? Coming or not?"),
        "hk_plan_w_1" to listOf("暂时还没有计划呢...", "No plan yet..."),
        "hk_plan_w_2" to listOf("三分钟就好！/来做你的专属护肤计划", "Just 3 minutes!/Get your own skincare plan"),
    )
}

package com.ralsalin.protocol.widget

/**
 * WidgetText 文案池 + 浅底插画标注集
 *
 * 文案 key = 场景Id|语言（如 "s1|zh"）；值为可轮换的文案列表。
 * 温柔文案：亲切语气；毒舌文案：Nugget 嘴毒关怀。
 * 插画 key = w_场景Id_v序号（如 "w_n1_v1"）。
 */
object WidgetCopyData {

    /** 温柔系 */
    val 温柔文案: Map<String, List<String>> = mapOf(
        "s1|zh" to listOf("早上那套\n做得不错嘛", "今天的脸，\n我给满分", "早起还护肤，\n可以啊"),
        "s1|en" to listOf("Morning routine? Nailed it.", "Your skin says thanks.", "Up early AND glowing? Show-off."),
        "s2|zh" to listOf("晚上那 {steps} 步，\n打算拖到几点？", "卸妆水在等你，\n我也在等你", "别装看不见我"),
        "s2|en" to listOf("{steps} steps tonight. Clock's ticking.", "Your cleanser misses you. So do I.", "I can see you ignoring me."),
        "s3|zh" to listOf("再不洗脸，\n我可动手了", "再刷五分钟手机，\n你的毛孔会记仇", "起来，\n现在，立刻"),
        "s3|en" to listOf("Wash your face or I'm coming over.", "Five more minutes? Your pores are taking notes.", "Up. Now. Go."),
        "s4|zh" to listOf("最后 20 分钟，\n{streak}要没了", "团子要哭了，\n真的要哭了", "{streak}，\n就差今晚"),
        "s4|en" to listOf("20 minutes. {streak} on the line.", "Nugget is about to cry. For real.", "{streak}. Don't let tonight end it."),
        "s5|zh" to listOf("昨天你没来，\n团子等到睡着了", "没关系，\n今天重新开始", "团子说它不生气\n（它生气了）"),
        "s5|en" to listOf("You didn't show up. Nugget waited all night.", "It's okay. Fresh start today.", "Nugget says it's not mad. (It's mad.)"),
        "s6|zh" to listOf("今天全做完了，\n{box}", "完美的一天，\n去睡吧", "这才是我\n认识的你"),
        "s6|en" to listOf("All done! {box}", "Perfect day. Go get some sleep.", "That's the you I know."),
        "s7|zh" to listOf("三个小时没喝水了，\n你是仙人掌吗", "嘴唇在抗议了", "喝一口，\n就一口"),
        "s7|en" to listOf("3 hours, no water. Are you a cactus?", "Your lips are filing a complaint.", "One sip. Just one."),
        "s8|zh" to listOf("{goal} 杯喝满，\n今天水灵灵", "今天的你\n会发光", "仙人掌都\n开花了"),
        "s8|en" to listOf("{goal} for {goal}. Hydrated queen.", "You're literally glowing.", "Even the cactus bloomed."),
        "s9|zh" to listOf("晚饭别委屈自己，\n我帮你记着", "吃饱了才有\n力气变好看", "今天吃得\n挺好的"),
        "s9|en" to listOf("Eat well tonight. I'll keep track.", "Fuel first, glow later.", "You're eating pretty well today."),
        "s10|zh" to listOf("中午吃了啥？\n不说我就\n当你没吃", "午饭拍一张\n给我看看", "别饿着自己"),
        "s10|en" to listOf("What was lunch? Spill.", "Snap your lunch for me?", "Don't skip meals on me."),
        "s11|zh" to listOf("超了一点点，\n今天先开心", "一顿饭而已，\n明天照常", "好吃最重要"),
        "s11|en" to listOf("A little over. Enjoy it anyway.", "One meal. Tomorrow's a new day.", "It tasted good. That's what matters."),
        "s12|zh" to listOf("这几天想吃甜的，\n不怪你", "情绪起伏\n是正常的", "对自己\n温柔一点"),
        "s12|en" to listOf("Craving sweets? Totally normal.", "Mood swings are allowed this week.", "Be extra gentle with yourself."),
        "s13|zh" to listOf("今天不催你了，\n暖和最要紧", "热水袋\n准备好了吗", "护肤可以\n简单一点"),
        "s13|en" to listOf("No nagging today. Stay cozy.", "Got your heating pad?", "Keep your routine simple today."),
        "s15|zh" to listOf("肚子咕咕叫……\n喂我一口嘛", "饿得眼冒\n金星了", "碗是空的，\n心也是空的"),
        "s15|en" to listOf("So hungry… feed me?", "So hungry I'm seeing stars.", "Empty bowl. Empty heart."),
        "n1|zh" to listOf("今天好干呀……\n给我倒杯水", "嘴巴都起皮了", "水壶空了，\n我也快干了"),
        "n1|en" to listOf("So dry… water please?", "My lips are cracking.", "Kettle's empty…"),
        "n2|zh" to listOf("今晚再不来，\n房间要变冷了", "窗户结霜了，\n快回来", "我先裹好\n毯子等你"),
        "n2|en" to listOf("Skip tonight, room goes cold.", "Frost on the window. Hurry back!", "Wrapped in my blanket, waiting."),
        "n3|zh" to listOf("今天也一起打卡吧", "今天拍的菜\n我都吃光啦", "镜子里的我\n气色真好"),
        "n3|en" to listOf("Let's check in together today.", "I ate everything you snapped!", "I look so good in the mirror."),
        "n4|zh" to listOf("送你一个小奖杯", "被彩带缠住啦", "给你准备了\n一份礼物"),
        "n4|en" to listOf("A little trophy for you.", "I'm all tangled up in confetti!", "I got you a little gift."),
        "n5|zh" to listOf("今天也一起打卡吧", "今天拍的菜\n我都吃光啦", "镜子里的我\n气色真好"),
        "n5|en" to listOf("Let's check in together today.", "I ate everything you snapped!", "I look so good in the mirror."),
        "s19|zh" to listOf("登录后，\n我来帮你盯着", "先认识一下吧", "我是 Lenia，\n你的护肤搭子"),
        "s19|en" to listOf("Sign in and I'll keep an eye on you.", "Let's get to know each other.", "Hi, I'm Lenia. Your skincare buddy."),
        "s20|zh" to listOf("还没有你的\n护肤计划，\n来，我帮你定一份", "3 分钟，\n给你一份专属方案", "团子在\n等你开始"),
        "s20|en" to listOf("No skincare plan yet. Let me build you one.", "3 minutes to your own plan.", "Nugget's waiting for you to start."),
        "s21|zh" to listOf("晚上那套{water}，\n我看着你呢", "今天还差一点点，加油", "晚上见，\n别让我等太久"),
        "s21|en" to listOf("Tonight's routine{water}. I'm watching.", "Almost there today. Keep going!", "See you tonight. Don't keep me waiting."),
    )

    /** 毒舌系 */
    val 毒舌文案: Map<String, List<String>> = mapOf(
        "s1|zh" to listOf("早上做了？\n别急着感动自己", "才做一半，\n就想要掌声？", "早上勤快，\n晚上照样会赖"),
        "s1|en" to listOf("Morning done? Don't applaud yourself yet.", "Half a routine and you want applause?", "Great morning. Tonight you'll slack again."),
        "s2|zh" to listOf("晚上那 {steps} 步，\n指望谁替你做？", "护肤品买来\n是当摆件的吧", "手机刷得动，\n脸就洗不动？"),
        "s2|en" to listOf("{steps} steps tonight. Who's doing them, then?", "Bought all that skincare as shelf decor?", "Scrolling takes energy but washing doesn't?"),
        "s3|zh" to listOf("「等会儿就去」\n这话你自己信吗", "拖到现在，\n你的自律是装饰品", "还躺着？\n计划是写给别人看的"),
        "s3|en" to listOf("'In a minute.' Even you don't buy that.", "Still stalling? Your discipline is decor.", "Still lying there? Plans are for show, huh."),
        "s4|zh" to listOf("最后 20 分钟，\n{streak}你说扔就扔", "团子不哭，\n反正你也不看", "{streak}，\n原来只有团子当真"),
        "s4|en" to listOf("20 minutes left. {streak}. Toss it, then.", "Nugget won't cry. You never look anyway.", "{streak}. Guess only Nugget took it seriously."),
        "s5|zh" to listOf("昨天你没来，\n团子一点都不意外", "归零了。\n你的坚持就这么长", "说好每天来，\n团子信了，真傻"),
        "s5|en" to listOf("You skipped yesterday. Nugget's not surprised.", "Back to zero. So much for commitment.", "You said daily. Nugget believed you. Silly."),
        "s6|zh" to listOf("全做完了？\n{box}，别以为能保持", "难得做完一天，\n就这也要人夸？", "今天总算靠谱，\n明天多半打回原形"),
        "s6|en" to listOf("All done? {box} Don't count on a repeat.", "One full day and you want a medal?", "Reliable today. Tomorrow? Back to form."),
        "s7|zh" to listOf("三小时没喝水，\n你是靠意念补水？", "杯子就在手边，\n懒到这份上了", "喝水都要人催，\n你还能管好什么"),
        "s7|en" to listOf("3 hours, no water. Hydrating by willpower?", "Cup's right there. That lazy, huh?", "You need reminders to drink. What else?"),
        "s8|zh" to listOf("{goal} 杯喝满？\n基本操作，别邀功", "喝个水而已，\n不用等我夸", "今天喝满了，\n昨天前天呢？"),
        "s8|en" to listOf("{goal} cups? Basic. Don't brag.", "Just water. Don't wait for applause.", "Full today. What about yesterday?"),
        "s9|zh" to listOf("晚饭又不记，\n等着月底失忆？", "吃的时候挺积极，\n记的时候装死", "拍一张都嫌累，\n那就别说想变好"),
        "s9|en" to listOf("No dinner log? Planning to forget by month-end?", "Eager to eat, dead to log it.", "Too lazy for one photo, yet you want to improve?"),
        "s10|zh" to listOf("午饭呢？\n又打算靠脑子记？", "三秒钟的事，\n你能拖一下午", "不记就当没吃，\n自己骗自己吧"),
        "s10|en" to listOf("Lunch? Relying on memory again?", "Three seconds, and you'll stall all afternoon.", "No log, no lunch. Fool yourself, then."),
        "s11|zh" to listOf("超没超我不管，\n敢吃就敢记", "数字照实写，\n别挑好看的记", "少记一口，\n骗的是你自己"),
        "s11|en" to listOf("Over or not, I don't care. Just log it.", "Log the real number, not the pretty one.", "Skip a bite in the log, fool yourself."),
        "s12|zh" to listOf("周期又没记，\n到时候别问我", "上次哪天来的？\n答不上来吧", "每月都被突袭，\n还不长记性"),
        "s12|en" to listOf("No cycle log? Don't come asking me later.", "When did it start last time? Blank, right?", "Ambushed every month. Still not learning?"),
        "s13|zh" to listOf("今天不骂你，\n记录别给我断", "热水袋自己灌，\n没人伺候你", "护肤可以从简，\n借口不能"),
        "s13|en" to listOf("No scolding today. Just keep logging.", "Fill your own heating pad. Nobody's serving you.", "Simple skincare is fine. Excuses aren't."),
        "s15|zh" to listOf("碗空一天了，\n你倒是吃得挺香", "饿着呢。\n算了，你也不在乎", "养了又不喂，\n当初何必领我"),
        "s15|en" to listOf("Bowl's been empty all day. You ate fine, though.", "Hungry. Never mind, you don't care.", "You took me in, then never feed me. Why?"),
        "n1|zh" to listOf("水壶空了，\n你眼里没活是吧", "我渴成这样，\n你就看着？", "忘了我会渴，\n记性都用哪了"),
        "n1|en" to listOf("Kettle's empty. Eyes on something else?", "I'm this thirsty and you just watch?", "Forgot I get thirsty. Where's your memory?"),
        "n2|zh" to listOf("今晚不来，\n房间冷了别怪我", "窗户都结霜了，\n你的心更冷", "没剩几小时了，\n继续装没看见吧"),
        "n2|en" to listOf("Skip tonight, don't blame the cold room.", "Frost on the window. Your heart's colder.", "Few hours left. Keep ignoring it."),
        "n3|zh" to listOf("今天打卡了吗？\n没有就别看我", "菜也不拍给我，\n白认你这个主人", "我气色这么好，\n全靠自己，没靠你"),
        "n3|en" to listOf("Checked in? If not, don't look at me.", "No food pics either. Wasted on you.", "I look great. No thanks to you."),
        "n4|zh" to listOf("奖杯给你，\n别以为这就算赢", "庆祝归庆祝，\n明天照样查你", "礼物备好了，\n希望你配得上"),
        "n4|en" to listOf("Trophy's yours. Don't think you've won.", "Celebrating's fine. I'll check on you tomorrow.", "Got you a gift. Hope you deserve it."),
        "n5|zh" to listOf("今天打卡了吗？\n没有就别看我", "菜也不拍给我，\n白认你这个主人", "我气色这么好，\n全靠自己，没靠你"),
        "n5|en" to listOf("Checked in? If not, don't look at me.", "No food pics either. Wasted on you.", "I look great. No thanks to you."),
        "s19|zh" to listOf("不登录，\n我连骂你都没法骂", "还不登录？\n怕被我说中？", "我是 Lenia，\n专治各种拖延"),
        "s19|en" to listOf("Sign in, or I can't even roast you.", "Not signed in? Scared I'm right?", "I'm Lenia. Cure for procrastination."),
        "s20|zh" to listOf("连计划都没有，\n你护的是哪门子肤", "货囤了一柜子，\n计划一份没有", "三分钟的事，\n你拖了多久了"),
        "s20|en" to listOf("No plan at all? What are you even caring for?", "A shelf of products, zero plans.", "Three minutes. How long have you stalled?"),
        "s21|zh" to listOf("晚上那套{water}，\n别想蒙混过去", "又差一点，\n你永远差一点", "别等我催三遍，\n你没那么金贵"),
        "s21|en" to listOf("Tonight's routine{water}. No dodging.", "Almost there. You're always almost there.", "Ask me three times? You're not that precious."),
    )

    /** 浅底插画的 key 集合 */
    val 浅底插画: Set<String> = setOf(
        "w_n1_v1", "w_n1_v2", "w_n1_v3",
        "w_n3_v1", "w_n3_v2", "w_n3_v3",
        "w_n4_v1", "w_n4_v2", "w_n4_v3",
        "w_n5_v1", "w_n5_v2", "w_n5_v3",
        "w_s1_v1", "w_s1_v2", "w_s1_v3",
        "w_s2_v1", "w_s2_v2", "w_s2_v3",
        "w_s6_v1",
        "w_s8_v1", "w_s8_v2", "w_s8_v3",
        "w_s9_v1", "w_s9_v2", "w_s9_v3",
        "w_s10_v1", "w_s10_v2", "w_s10_v3",
        "w_s11_v1", "w_s11_v2", "w_s11_v3",
        "w_s19_v1", "w_s19_v2", "w_s19_v3",
        "w_s20_v1", "w_s20_v2", "w_s20_v3",
        "w_s21_v1", "w_s21_v2", "w_s21_v3",
    )

    /** 按插画 key 记录的英文文字宽度占画面宽度的比例 */
    val 英文文字宽度比例: Map<String, Float> = mapOf(
        "w_s1_v1" to 0.50f,
        "w_s1_v3" to 0.50f,
        "w_s2_v1" to 0.55f,
        "w_s2_v2" to 0.50f,
        "w_s3_v2" to 0.52f,
        "w_s6_v1" to 0.50f,
        "w_s15_v1" to 0.50f,
        "w_s19_v1" to 0.42f,
        "w_s20_v1" to 0.55f,
    )
}

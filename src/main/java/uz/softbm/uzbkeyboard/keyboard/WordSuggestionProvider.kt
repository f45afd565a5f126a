/*
 * Supplies word completions for the keyboard from fixed word lists in Uzbek Latin, Uzbek Cyrillic,
 * Russian and English, plus words the user has taught it. getSuggestions first calls
 * loadUserWords, which copies saved words from KeyboardPreferences into an in-memory set once per
 * process. It then picks a list by layout and sub-language, prefix-matches that list together with
 * the learned set, and reshapes the results to the letter case of the typed text. learnWord writes
 * to both the set and KeyboardPreferences, so learned words last past a restart. Uzbek Latin text
 * is passed through toNewUzbekLatin on both the list side and the typed side, so spellings with
 * digraphs or apostrophes meet on one form.
 */
package uz.softbm.uzbkeyboard.keyboard

import android.content.Context
import uz.softbm.uzbkeyboard.KeyboardPreferences
import java.util.Locale

/**
 * Being a singleton, the learned-word set and the load flag below are shared by every caller in
 * the process.
 */
object WordSuggestionProvider {
    /**
     * Lets loadUserWords read preferences only on its first successful call; nothing here resets
     * it, so after that the set is kept current only by learnWord.
     */
    private var isLoaded = false

    /**
     * Written with digraphs and apostrophes, and never searched directly, only through latinWords.
     * It repeats some entries, such as "oy" and "soat", which the distinct step in latinWords
     * drops. Entries with an inner space, like "xush kelibsiz", match only once the typed prefix
     * reaches that space.
     */
    private val rawLatinWords = listOf(
        "salom", "assalomu", "alaykum", "rahmat", "tashakkur", 
        "xayr", "ko'rishguncha", "xushnud", "salomat", "xush kelibsiz", 
        "marhamat", "iltimos", "uzr", "kechiring", "baraka", 
        "bayram", "tabrik", "qutlug'", "kim", "nima", 
        "qachon", "qayerda", "qayerdan", "qayerga", "qanday", 
        "qancha", "nega", "sabab", "men", "sen", 
        "u", "biz", "siz", "ular", "o'zim", 
        "o'zing", "o'zi", "barcha", "hamma", "har kim", 
        "hech kim", "kimdir", "nimadir", "biron", "har bir", 
        "boshqa", "har doim", "doimo", "hamisha", "ba'zan", 
        "borish", "kelish", "yozish", "o'qish", "ko'rish", 
        "eshitish", "bilish", "tushunish", "bajarish", "ishlash", 
        "olish", "berish", "yeyish", "ichish", "yotish", 
        "turish", "aytish", "gapirish", "so'rash", "javob", 
        "izlash", "topish", "boshlash", "tugatish", "kelishuv", 
        "kelishish", "yordam", "yaqinlashish", "uzoqlashish", "o'rganish", 
        "o'rgatish", "yashash", "ishonish", "kutish", "yaratish", 
        "tanlash", "kirish", "chiqish", "yopish", "ochish", 
        "yuvish", "tozalash", "tayyorlash", "oshirish", "kamaytirish", 
        "o'ylash", "eslash", "yaxshi", "yomon", "katta", 
        "kichik", "uzoq", "yaqin", "baland", "past", 
        "tez", "sekin", "ko'p", "oz", "to'g'ri", 
        "noto'g'ri", "oson", "qiyin", "chiroyli", "go'zal", 
        "xunuk", "issiq", "sovuq", "yangi", "eski", 
        "toza", "kir", "qiziq", "muhim", "zarur", 
        "foydali", "zararli", "arzon", "qimmat", "ochiq", 
        "yopiq", "to'liq", "bo'sh", "baxtli", "xafa", 
        "kuchli", "kuchsiz", "tinch", "shoshilinch", "maxsus", 
        "tayyor", "zo'r", "kun", "soat", "daqiqa", 
        "soniya", "hafta", "oy", "yil", "bugun", 
        "ertaga", "kecha", "indinga", "hozir", "tezda", 
        "keyin", "oldin", "erta", "kech", "ertalab", 
        "tushlik", "kechqurun", "tunda", "dushanba", "seshanba", 
        "chorshanba", "payshanba", "juma", "shanba", "yakshanba", 
        "yanvar", "fevral", "mart", "aprel", "may", 
        "iyun", "iyul", "avgust", "sentabr", "oktabr", 
        "noyabr", "dekabr", "bahor", "yoz", "kuz", 
        "qish", "ota", "ona", "ota-ona", "aka", 
        "uka", "opa", "singil", "o'g'il", "qiz", 
        "farzand", "bola", "bolalar", "oila", "bobo", 
        "buva", "buvi", "amaki", "tog'a", "xola", 
        "amma", "do'st", "birodar", "hamkasb", "qo'shni", 
        "odam", "inson", "kishi", "yoshlar", "talaba", 
        "o'quvchi", "muallim", "ustoz", "shifokor", "hamshira", 
        "haydovchi", "sotuvchi", "muhandis", "usta", "rahbar", 
        "boshliq", "uy", "xona", "hovli", "bino", 
        "shahar", "qishloq", "mamlakat", "davlat", "vatan", 
        "dunyo", "yer", "osmon", "quyosh", "oy", 
        "yulduz", "daryo", "ko'l", "dengiz", "tog'", 
        "o'rmon", "bog'", "daraxt", "gul", "choyxona", 
        "oshxona", "maktab", "universitet", "kollej", "litsey", 
        "kasalxona", "dorixona", "do'kon", "bozor", "bank", 
        "pochtaxona", "aeroport", "vokzal", "bekat", "park", 
        "ko'cha", "yo'l", "ko'prik", "telefon", "noutbuk", 
        "kompyuter", "klaviatura", "ekran", "dastur", "ilova", 
        "sayt", "internet", "tarmoq", "xabar", "sms", 
        "xat", "email", "pochta", "rasm", "foto", 
        "video", "audio", "ovoz", "musiqa", "qo'shiq", 
        "fayl", "hujjat", "papka", "kod", "raqam", 
        "hisob", "karta", "pul", "to'lov", "narx", 
        "chegirma", "aksiya", "biznes", "ish", "loyiha", 
        "reja", "maqsad", "natija", "muvaffaqiyat", "g'alaba", 
        "chempion", "non", "choy", "kofe", "suv", 
        "sharbat", "sut", "qatiq", "go'sht", "osh", 
        "palov", "somsa", "manti", "shashlik", "sho'rva", 
        "meva", "sabzavot", "pomidor", "bodring", "olma", 
        "uzum", "qovun", "tarvuz", "shakar", "tuz", 
        "yog'", "ovqat", "nonushta", "idish", "kiyim", 
        "shim", "ko'ylak", "poyabzal", "soat", "ko'zoynak", 
        "sumka", "kalit",
        "o'zbekiston", "uzbekiston", "toshkent", "samarqand", "buxoro", 
        "xiva", "xorazm", "andijon", "farg'ona", "namangan", 
        "navoiy", "qashqadaryo", "surxondaryo", "jizzax", "sirdaryo", 
        "qoraqalpog'iston", "nukus", "qo'qon", "marg'ilon", "shahrisabz", 
        "termiz", "denov", "guliston", "nurafshon"
    )

    // Converts digraphs and apostrophe letters to single-letter forms
    private fun toNewUzbekLatin(text: String): String {
        // Each replace covers the whole string in turn, so "ko'rishguncha" becomes "ko'rişguncha",
        // then "ko'rişgunça", then "körişgunça". Mixed pairs follow their first letter: "Sh" gives
        // "Ş" while "sH" gives "ş". After o and g, the ASCII apostrophe, the right single quote
        // and U+02BB are all accepted. Text holding none of these pairs, Cyrillic included, comes
        // back unchanged.
        return text.replace("sh", "ş").replace("SH", "Ş").replace("Sh", "Ş").replace("sH", "ş")
                   .replace("ch", "ç").replace("CH", "Ç").replace("Ch", "Ç").replace("cH", "ç")
                   .replace("o'", "ö").replace("O'", "Ö").replace("o’", "ö").replace("O’", "Ö")
                   .replace("o\u02BB", "ö").replace("O\u02BB", "Ö")
                   .replace("g'", "ğ").replace("G'", "Ğ").replace("g’", "ğ").replace("G’", "Ğ")
                   .replace("g\u02BB", "ğ").replace("G\u02BB", "Ğ")
    }

    /**
     * Declared after rawLatinWords because object properties initialize top to bottom. Converting
     * before distinct also merges raw entries that become equal once folded.
     */
    private val latinWords = rawLatinWords
                      .map { toNewUzbekLatin(it) }
                      .distinct()

    /**
     * Used as-is for the Uzbek Cyrillic layout. The prefix is only lowercased before matching, so
     * no letter folding applies. Repeats such as "ой" and "соат" remain in the list but are
     * dropped by distinct in getSuggestions.
     */
    private val cyrillicWords = listOf(
        "салом", "ассалому", "алайкум", "раҳмат", "ташаккур", "хайр", 
        "кўришгунча", "хушнуд", "саломат", "хуш келибсиз", "марҳамат", 
        "илтимос", "узр", "кечиринг", "барака", "байрам", "табрик", 
        "қутлуғ", "ким", "нима", "қачон", "қаерда", "қаердан", 
        "қаерга", "қандай", "қанча", "нега", "сабаб", "мен", 
        "сен", "у", "биз", "сиз", "улар", "ўзим", 
        "ўзинг", "ўзи", "барча", "ҳамма", "ҳар ким", 
        "ҳеч ким", "кимдир", "нимадир", "бирон", 
        "ҳар бир", "бошқа", "ҳар доим", "доимо", "ҳамиша", 
        "баъзан", "бориш", "келиш", "ёзиш", "ўқиш", "кўриш", 
        "ешитиш", "билиш", "тушуниш", "бажариш", "ишлаш", 
        "олиш", "бериш", "ейиш", "ичиш", "ётиш", 
        "туриш", "айтиш", "гапириш", "сўраш", "жавоб", 
        "излаш", "топиш", "бошлаш", "тугатиш", "келишув", 
        "келишиш", "ёрдам", "яқинлашиш", "узоқлашиш", 
        "ўрганиш", "ўргатиш", "яшаш", "ишониш", "кутиш", 
        "яратиш", "танлаш", "кириш", "чиқиш", "ёпиш", 
        "очиш", "ювиш", "тозалаш", "тайёрлаш", "ошириш", 
        "камайтириш", "ўйлаш", "еслаш", "яхши", "ёмон", 
        "катта", "кичик", "узоқ", "яқин", "баланд", "паст", 
        "тез", "секин", "кўп", "оз", "тўғри", "нотўғри", 
        "осон", "қийин", "чиройли", "гўзал", "хунук", 
        "иссиқ", "совуқ", "янги", "эски", "тоза", 
        "кир", "қизиқ", "муҳим", "зарур", "фойдали", 
        "зарарли", "арзон", "қиммат", "очиқ", "ёпиқ", 
        "тўлиқ", "бўш", "бахтли", "хафа", "кучли", 
        "кучсиз", "тинч", "шошилинч", "махсус", "тайёр", "зўр", 
        "кун", "соат", "дақиқа", "сония", "ҳафта", 
        "ой", "йил", "бугун", "ертага", "кеча", 
        "индинга", "ҳозир", "тезда", "кейин", 
        "олдин", "ерта", "кеч", "ерталаб", "тушлик", 
        "кечқурун", "тунда", "душанба", "сешанба", 
        "чоршанба", "пайшанба", "жума", "шанба", 
        "якшанба", "январ", "феврал", "март", "апрел", 
        "май", "июн", "июл", "август", "сентабр", 
        "октабр", "ноябр", "декабр", "баҳор", "ёз", 
        "куз", "қиш", "ота", "она", "ота-она", "ака", 
        "ука", "опа", "сингил", "ўғил", "қиз", "фарзанд", 
        "бола", "болалар", "оила", "бобо", "бува", 
        "буви", "амаки", "тоға", "хола", "амма", 
        "дўст", "биродар", "ҳамкасб", "қўшни", "одам", 
        "инсон", "киши", "ёшлар", "талаба", "ўқувчи", 
        "муаллим", "устоз", "шифокор", "ҳамшира", 
        "ҳайдовчи", "сотувчи", "муҳандис", "уста", 
        "раҳбар", "бошлиқ", "уй", "хона", "ҳовли", 
        "бино", "шаҳар", "қишлоқ", "мамлакат", "давлат", 
        "ватан", "дунё", "ер", "осмон", "қуёш", "ой", 
        "юлдуз", "дарё", "кўл", "денгиз", "тоғ", 
        "ўрмон", "боғ", "дарахт", "гул", "чойхона", 
        "ошхона", "мактаб", "университет", "коллеж", 
        "лицей", "касалхона", "дорихона", "дўкон", 
        "бозор", "банк", "почтахона", "аэропорт", 
        "вокзал", "бекат", "парк", "кўча", "йўл", 
        "кўприк", "телефон", "ноутбук", "компьютер", 
        "клавиатура", "экран", "дастур", "илова", 
        "сайт", "интернет", "тармоқ", "хабар", 
        "смс", "хат", "эмаил", "почта", "расм", 
        "фото", "видео", "аудио", "овоз", "мусиқа", 
        "қўшиқ", "файл", "ҳужжат", "папка", "код", 
        "рақам", "ҳисоб", "карта", "пул", "тўлов", 
        "нарх", "чегирма", "акция", "бизнес", "иш", 
        "лойиҳа", "режа", "мақсад", "натижа", "муваффақият", 
        "ғалаба", "чемпион", "нон", "чой", "кофе", "сув", "шарбат", 
        "сут", "қатиқ", "гўшт", "ош", "палов", "сомса", 
        "манти", "шашлик", "шўрва", "мева", "сабзавот", 
        "помидор", "бодринг", "олма", "узум", "қовун", 
        "тарвуз", "шакар", "туз", "ёғ", "овқат", 
        "нонушта", "идиш", "кийим", "шим", "кўйлак", 
        "поябзал", "соат", "кўзойнак", "сумка", "калит",
        "ўзбекистон", "узбекистон", "тошкент", "самарқанд", "бухоро", 
        "хива", "хоразм", "андижон", "фарғона", "наманган", 
        "навоий", "қашқадарё", "сурхондарё", "жиззах", "сирдарё", 
        "қорақалпоғистон", "нукус", "қўқон", "марғилон", "шаҳрисабз", 
        "термиз", "денов", "гулистон", "нурафшон"
    )

    /**
     * Picked only when the layout is Cyrillic and the Cyrillic sub-language is Russian; matched by
     * lowercased prefix alone.
     */
    private val russianWords = listOf(
        "привет", "здравствуйте", "спасибо", "пожалуйста", "извините", 
        "простите", "пока", "до свидания", "хорошо", "отлично", 
        "плохо", "да", "нет", "конечно", "возможно", "можно", "нужно", 
        "надо", "как", "что", "где", "когда", "почему", "зачем", 
        "кто", "какой", "сколько", "меня", "тебя", "его", "ее", 
        "нас", "вас", "их", "мой", "твой", "наш", "ваш", "свой", 
        "все", "каждый", "никто", "ничто", "кто-то", "что-то", 
        "тоже", "также", "уже", "еще", "только", "здесь", "там", 
        "семья", "друг", "подруга", "брат", "сестра", "отец", "мать", 
        "дети", "ребенок", "человек", "люди", "мужчина", "женщина", 
        "парень", "девушка", "ученик", "студент", "учитель", "врач", 
        "работа", "учеба", "дом", "город", "страна", "мир", "день", 
        "ночь", "утро", "вечер", "сегодня", "завтра", "вчера", 
        "сейчас", "потом", "раньше", "время", "час", "минута", 
        "телефон", "компьютер", "программа", "приложение", "сообщение", 
        "письмо", "фото", "видео", "музыка", "песня", "игра", "деньги", 
        "карта", "банк", "магазин", "цена", "файл", "документ", "номер", 
        "счет", "большой", "маленький", "быстро", "медленно", "красивый", 
        "новый", "старый", "первый", "последний", "добрый", "умный", 
        "простой", "сложный", "важный", "нужный", "готовый", "всегда", 
        "никогда", "делать", "сделать", "пойти", "прийти", "писать", 
        "читать", "говорить", "сказать", "знать", "думать", "понимать", 
        "помочь", "хотеть", "любить", "видеть", "смотреть", "слушать", 
        "купить", "продать", "оплатить", "отправить", "получить", 
        "звонить", "ждать", "работать", "играть", "узбекистан", 
        "ташкент", "россия", "москва", "улица", "дорога", "машина", 
        "автобус", "поезд"
    )

    /**
     * Holds only lowercased forms, converted unless learned on English, the same form searchP
     * takes, so learned words match the prefix search. Being a set, learning a word twice adds
     * nothing.
     */
    private val userLearnedWords = mutableSetOf<String>()

    /**
     * Picked for a non-Cyrillic layout whose Latin sub-language is English. All entries are
     * lowercase, so they meet the lowercased prefix directly.
     */
    private val englishWords = listOf(
        "hello", "hi", "hey", "thank", "thanks", "you", "your", 
        "good", "morning", "afternoon", "evening", "night", "how", "are", 
        "what", "where", "when", "why", "who", "which", "yes", "no", 
        "okay", "ok", "please", "sorry", "welcome", "excuse", "me", "nice", 
        "great", "awesome", "fine", "cool", "friend", "brother", "sister", 
        "father", "mother", "family", "boy", "girl", "child", "children", 
        "man", "woman", "people", "person", "student", "teacher", 
        "doctor", "driver", "boss", "manager", "work", "job", "school", 
        "university", "college", "book", "notebook", "pen", "pencil", 
        "phone", "keyboard", "computer", "laptop", "program", "app", 
        "application", "message", "email", "mail", "photo", "picture", 
        "video", "audio", "music", "song", "movie", "film", "game", 
        "sport", "football", "team", "champion", "money", "card", 
        "bank", "shop", "store", "price", "file", "today", "tomorrow", 
        "yesterday", "now", "later", "before", "time", "hour", "minute", 
        "second", "day", "week", "month", "year", "monday", "tuesday", 
        "wednesday", "thursday", "friday", "saturday", "sunday", "like", 
        "love", "want", "need", "can", "could", "would", "should", 
        "will", "do", "make", "take", "give", "come", "go", "see", 
        "look", "hear", "listen", "know", "think", "understand", "help", 
        "find", "start", "finish", "open", "close", "read", "write", 
        "speak", "talk", "learn", "teach", "buy", "sell", "pay", 
        "send", "receive", "call", "wait", "change", "try", "use", 
        "play", "run", "home", "house", "room", "building", "city", 
        "country", "world", "earth", "sky", "sun", "moon", "star", 
        "river", "lake", "sea", "mountain", "forest", "tree", "flower", 
        "street", "road", "car", "bus", "train", "plane", "airport", 
        "station", "hotel", "restaurant", "cafe", "park", "uzbekistan", 
        "tashkent", "england", "america", "london", "english", "uzbek"
    )

    /**
     * Runs at the start of every getSuggestions call, so after the first load each call costs only
     * the flag check.
     */
    fun loadUserWords(context: Context) {
        if (!isLoaded) {
            val saved = KeyboardPreferences.getUserWords(context)
            // Applies the same lowercase as learnWord. Saved words already hold learnWord's
            // spelling, so English words are not converted here.
            userLearnedWords.addAll(saved.map { it.lowercase(Locale.ROOT) })
            // Set only after the copy, so if the read throws, the flag stays false and the next
            // call tries again.
            isLoaded = true
        }
    }

    /**
     * Stores a word, such as the text of a "+ word" offer, both in memory and through
     * KeyboardPreferences, in the same form getSuggestions searches.
     */
    fun learnWord(context: Context, word: String, latinSubLanguage: LatinSubLanguage) {
        // Strips outer spaces, then leading plus signs, then spaces again. The offer text "+
        // Toşkentlik" thus becomes "Toşkentlik"; plus signs at the end of a word are kept.
        val cleanWord = word.trim().trimStart('+').trim()
        // Empty input and single letters are ignored, matching the two-character minimum for
        // offering a word in getSuggestions.
        if (cleanWord.length >= 2) {
            // English words keep their letters, as the English prefix search is only lowercased.
            val lowerWord = cleanWord.lowercase(Locale.ROOT)
            // For any sub-language other than English the lowercased word is folded: "Shahar"
            // lowercases to "shahar" and folds to "şahar", while an already folded "Şahar"
            // lowercases straight to "şahar". Cyrillic words pass through the fold unchanged.
            val newWord =
                if (latinSubLanguage == LatinSubLanguage.ENGLISH) lowerWord else toNewUzbekLatin(lowerWord)
            // A word that is already known is absorbed by the set, but addUserWord is still called
            // for it.
            userLearnedWords.add(newWord)
            KeyboardPreferences.addUserWord(context, newWord)
        }
    }

    /**
     * Returns up to five completions of prefix. When the prefix is not a known word, a "+ word"
     * offer is placed first, so the result can hold six entries.
     */
    fun getSuggestions(
        context: Context, 
        prefix: String, 
        layout: KeyboardLayout, 
        latinSubLanguage: LatinSubLanguage,
        cyrillicSubLanguage: CyrillicSubLanguage
    ): List<String> {
        // Puts words learned in earlier sessions into the set before the search.
        loadUserWords(context)
        // Only outer whitespace is dropped; inner spaces stay, so "xush k" folds to "xuş k" and
        // matches "xuş kelibsiz".
        val p = prefix.trim()
        // The Cyrillic layout is checked first, so latinSubLanguage is ignored there, and
        // cyrillicSubLanguage matters only on the Cyrillic layout.
        val languageList = when {
            layout == KeyboardLayout.CYRILLIC && cyrillicSubLanguage == CyrillicSubLanguage.RUSSIAN -> russianWords
            layout == KeyboardLayout.CYRILLIC -> cyrillicWords
            latinSubLanguage == LatinSubLanguage.ENGLISH -> englishWords
            else -> latinWords
        }

        // With nothing typed, fixed capitalized greetings are returned before any search. Learned
        // words are not consulted and no learn offer is made.
        if (p.isEmpty()) {
            return when {
                layout == KeyboardLayout.CYRILLIC && cyrillicSubLanguage == CyrillicSubLanguage.RUSSIAN -> 
                    listOf("Привет", "Спасибо", "Хорошо", "Как", "Пожалуйста")
                layout == KeyboardLayout.CYRILLIC -> listOf("Салом", "Раҳмат", "Яхши", "Қандай", "Керак")
                latinSubLanguage == LatinSubLanguage.ENGLISH -> listOf("Hello", "Thanks", "Good", "How", "Please")
                else -> listOf("Salom", "Rahmat", "Yaxşi", "Qanday", "Kerak")
            }
        }
        
        // Folded only on the Latin layout with Uzbek chosen, so typed "Shah" becomes "şah" and
        // meets the list's "şahar". Every other case is only lowercased.
        val searchP = if (layout == KeyboardLayout.LATIN && latinSubLanguage == LatinSubLanguage.UZBEK) {
            toNewUzbekLatin(p.lowercase(Locale.ROOT))
        } else {
            p.lowercase(Locale.ROOT)
        }

        // Learned words carry no language tag, so each one is searched whichever list was picked.
        // Built-in words come before them in this combined list.
        val combinedList = languageList + userLearnedWords
        
        // sortedBy is stable, so words of equal length keep list order, and built-in words win
        // ties over learned ones. distinct removes learned words that repeat a built-in one. For
        // example, Uzbek prefix "kel" yields "keliş", "kelişuv", "kelişiş".
        val baseSuggestions = combinedList
            .filter { it.startsWith(searchP) }
            .distinct()
            .sortedBy { it.length }
            .take(5)

        // All-caps needs at least two characters, so a lone capital is treated as first-letter
        // case. Any character that is not uppercase, such as a digit or an apostrophe, rules out
        // all-caps.
        val isUpperCase = p.length > 1 && p.all { it.isUpperCase() }
        // Holds true for a single capital as well, such as "S", which capitalizes only the first
        // letter of each suggestion.
        val isFirstUpper = p.firstOrNull()?.isUpperCase() == true

        // Match the letter case of the typed prefix
        val correctedSuggestions = baseSuggestions.map { sug ->
            when {
                // Locale.ROOT is used, so "ş" becomes "Ş" and "i" becomes plain "I".
                isUpperCase -> sug.uppercase(Locale.ROOT)
                isFirstUpper && sug.isNotEmpty() -> {
                    // Only the first character is title-cased and the rest keeps its stored
                    // lowercase, so "şahar" under prefix "Ş" gives "Şahar". A first letter that is
                    // already uppercase is kept as it is.
                    val first = if (sug[0].isLowerCase()) sug[0].titlecase() else sug[0].toString()
                    first + sug.substring(1)
                }
                else -> sug
            }
        }.toMutableList()

        // Offer to learn the typed word when it is not known yet
        val isCurrentlyAWord = combinedList.any { it == searchP }
        // A prefix containing any digit is never offered for learning.
        val hasDigits = p.any { it.isDigit() }
        // The known-word test compares the folded, lowercased searchP with the whole combined
        // list, not just the five shown. So typing "Salom" gets no offer, because "salom" exists.
        if (!isCurrentlyAWord && p.length >= 2 && !hasDigits) {
            // The offer keeps the typed case and is folded only for Uzbek Latin. "Toshkentlik"
            // therefore shows as "+ Toşkentlik", and learnWord later lowercases it.
            val displayP = if (layout == KeyboardLayout.LATIN && latinSubLanguage == LatinSubLanguage.UZBEK) {
                toNewUzbekLatin(p)
            } else {
                p
            }
            // Inserted at index 0 so the offer comes before the completions.
            correctedSuggestions.add(0, "+ $displayP")
        }
        // The list is empty when nothing matches and no offer applies, for example a one-letter
        // prefix with no completions.
        return correctedSuggestions
    }
}

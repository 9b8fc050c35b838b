package com.pelrofen.appstar;

public final class R {

    public static final class drawable {
        public static final int allnew = 2130837504;
        public static final int buy = 2130837619;
        public static final int comment = 2130837626;
        public static final int free = 2130837835;
        public static final int gallery = 2130837836;
        public static final int icon = 2130837848;
        public static final int logo = 2130837851;
        public static final int paid = 2130837860;
        public static final int select = 2130837871;
        public static final int trail = 2130837887;
        public static final int unselect = 2130837897;
    }

    public static final class id {
        public static final int app_icon = 2131493044;
        public static final int app_title = 2131493045;
        public static final int appname = 2131493091;
        public static final int button_free = 2131493092;
        public static final int button_paid = 2131493093;
        public static final int comment = 2131493089;
        public static final int description = 2131493094;
        public static final int galary = 2131493096;
        public static final int icon_list = 2131493099;
        public static final int moto_logo = 2131493088;
        public static final int scroll = 2131493098;
        public static final int tip_icon = 2131493119;
        public static final int tip_list = 2131493097;
        public static final int content_top = 2131493087;
        public static final int introduce = 2131493090;
        public static final int bottom = 2131493095;
    }

    public static final class layout {
        public static final int item = 2130903059;
        public static final int main_star = 2130903068;
        public static final int tip_shot = 2130903083;
    }

    public static final class raw {
        public static final int cc1 = 2131099649;
        public static final int cc2 = 2131099650;
        public static final int cc3 = 2131099651;
        public static final int cc4 = 2131099652;
        public static final int cc5 = 2131099653;
        public static final int cclogo = 2131099654;
        public static final int cd1 = 2131099655;
        public static final int cd2 = 2131099656;
        public static final int cd3 = 2131099657;
        public static final int cd4 = 2131099658;
        public static final int cd5 = 2131099659;
        public static final int cdlogo = 2131099660;
        public static final int cs1 = 2131099662;
        public static final int cs2 = 2131099663;
        public static final int cs3 = 2131099664;
        public static final int cs4 = 2131099665;
        public static final int cs5 = 2131099666;
        public static final int cs6 = 2131099667;
        public static final int cslogo = 2131099668;
    }

    public static final class string {
        public static final int free = 2131230791;
        public static final int hello = 2131230790;
        public static final int paid = 2131230792;
        public static final int view = 2131230793;
    }

    public static final class xml {
        public static final int appinfo = 2131034113;
    }
}

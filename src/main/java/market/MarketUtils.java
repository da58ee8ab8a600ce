/*
 * Holds the app's built-in catalogue of markets as two static Market arrays, answers lookups over
 * it, and stores per-market settings in one private SharedPreferences file. The ticker
 * translations (M2Gtkr, G2Mtkr, Get2Mv2TkrPreDefinedOnly) scan MarketListAll first and
 * MarketListIndices second, so a match in MarketListAll always wins. Several routines depend on
 * positions in MarketListAll. Saved enabled flags are paired with entries by index, and the
 * integer cases in getReleventMarkets and getSubMarketYTickers line up with entry positions.
 * getAdditionalInfoSymbolsAll merges the groups of the active tickers, the saved main market index
 * and fixed symbol lists into one comma-separated string. The remaining methods are thin save/get
 * pairs over the shared preferences file, each with its own default.
 */
package market;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.jalrovan.worldstockmarket.gf.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketUtils {
    /**
     * Tag for the Log.e calls made when URL encoding or JSON parsing fails in this class.
     */
    private static final String TAG = "wsm/" + "MarketUtils";

    /**
     * Secondary catalogue consulted only by the three ticker-translation methods, and only after
     * MarketListAll has no match. Every entry passes -1 and false as the third and fourth
     * constructor arguments, where MarketListAll passes 0 to 6 and true or false. getMarketGroup
     * never searches this array, so these entries never contribute a group. Entries use either the
     * 8-argument or the 12-argument constructor form.
     */
    public static final Market[] MarketListIndices = {
            new Market("INDEXNSE%3ANIFTY_BANK", "Nifty Bank", -1, false, "in", "", "138.10.NIFTYBANK", "^NSEBANK"),
            new Market("INDEXNSE%3ANIFTY_IT", "Nifty IT", -1, false, "in", "", "138.10.NIFTYIT", "^CNXIT"),
            new Market("INDEXNSE%3ANIFTY_PHARMA", "Nifty Pharma", -1, false, "in", "", "138.10.NIFTYPHARMA", "^CNXPHARMA"),
            new Market("INDEXNSE%3ANIFTY_FMCG", "Nifty FMCG", -1, false, "in", "", "138.10.NIFTYFMCG", "^CNXFMCG"),
            new Market("INDEXNSE%3ANIFTY_MIDCAP_50", "Nifty MidCap 50", -1, false, "in", "", "138.10.NIFTYMIDCAP50",
                "^NSEMDCP50","","ahktdm","138","10"),
            new Market("INDEXNSE%3ANIFTY_MID_LIQ_15", "Nifty MidCap Liquid 15", -1, false, "in", "", "138.10.NIFTYMIDLIQ15", "NIFTYMIDLIQ15.NS"),
            new Market("INDEXNSE%3ANIFTY_PSU_BANK", "Nifty PSU Bank", -1, false, "in", "", "138.10.NIFTYPSUBANK", "^CNXPSUBANK"),
            new Market("INDEXNSE%3ANIFTY_MNC", "Nifty MNC", -1, false, "in", "", "138.10.NIFTYMNC", "^CNXMNC"),
            new Market("INDEXNSE%3ANIFTY_ENERGY", "Nifty Energy", -1, false, "in", "", "138.10.NIFTYENERGY", "^CNXENERGY"),
            new Market("INDEXNSE%3ANIFTY_REALTY", "Nifty Realty", -1, false, "in", "", "138.10.NIFTYREALTY", "^CNXREALTY"),
            new Market("INDEXNSE%3ANIFTY_AUTO", "Nifty Auto", -1, false, "in", "", "138.10.NIFTYAUTO", "^CNXAUTO"),
            new Market("INDEXNSE%3ANIFTY_METAL", "Nifty Metal", -1, false, "in", "", "138.10.NIFTYMETAL", "^CNXMETAL"),
            new Market("INDEXNSE%3ANIFTY_COMMODITIES", "Nifty Commodities", -1, false, "in", "", "138.10.NIFTYCOMMODITIES", "^CNXCMDT"),
            new Market("INDEXNSE%3ANIFTY_FIN_SERVICE", "Nifty Financial Services", -1, false, "in", "", "138.10.NIFTYFINSERVICE", "^CNXFIN"),
            new Market("INDEXNSE%3ANIFTY_MEDIA", "Nifty Media", -1, false, "in", "", "138.10.NIFTYMEDIA", "^CNXMEDIA"),
            new Market("INDEXNSE%3ANIFTY_PVT_BANK", "Nifty Private Bank", -1, false, "in", "", "138.10.NIFTYPVTBANK", "NIFTYPVTBANK.NS"),
            new Market("INDEXNSE%3AINDIA_VIX", "Nifty VIX", -1, false, "in", "", "138.10.c4fak2.NSE", "^INDIAVIX","","c4fak2","138","10"),
            new Market("INDEXNSE%3ANIFTY_NEXT_50", "Nifty Next 50", -1, false, "in", "", "138.10.NIFTYNEXT50", "^NSMIDCP"),
            new Market("INDEXNSE%3ANIFTY_100", "Nifty 100", -1, false, "in", "", "138.10.NIFTY100", "^CNX100"),
            new Market("INDEXNSE%3ANIFTY_200", "Nifty 200", -1, false, "in", "", "138.10.NIFTY200", "^CNX200"),
            new Market("INDEXNSE%3ANIFTY_DIV_OPPS_50", "Nifty Dividend Opportunities 50", -1, false, "in", "", "138.10.NIFTYDIVOPPS50",
                "^CNXDIVOP","","ahkrz2","138","10"),
            new Market("INDEXNSE%3ANIFTY_GROWSECT_15", "Nifty Growth Sectors 15", -1, false, "in", "", "138.10.NIFTYGROWSECT15",
                "NI15.NS","","ahksbh","138","10"),
            new Market("INDEXNSE%3ANIFTY_CONSUMPTION", "Nifty India Consumption", -1, false, "in", "", "138.10.NIFTYCONSUMPTIO",
                "^CNXCONSUM","","ahkrtc","138","10"),
            new Market("INDEXNSE%3ANIFTY_CPSE", "Nifty CPSE", -1, false, "in", "", "138.10.NIFTYCPSE", "NIFTY_CPSE.NS"),
            new Market("INDEXNSE%3ANIFTY_INFRA", "Nifty Infrastructure", -1, false, "in", "", "138.10.NIFTYINFRA", "^CNXINFRA"),
            new Market("INDEXNSE%3ANIFTY_SERV_SECTOR", "Nifty Services Sector", -1, false, "in", "", "138.10.NIFTYSERVSECTOR", "^CNXSERVICE"),

            new Market("INDEXCME%3ASGMDBRP", "Brent+ Index", -1, false, "us", "", "999.10.SGMDBRP", "^SGMDBRP"),
            new Market("INDEXCME%3AINDIA15P", "India ADR/GDR 15 Index", -1, false, "in", "", "33.10.!INDIA15P", "^INDIA15P"),
            new Market("INDEXCME%3AMSTAR", "Morningstar U.S. Market Index", -1, false, "in", "", "33.10.!MSTAR", "^MSTAR"),
            new Market("INDEXCME%3AMSTART", "Morningstar U.S. Market Total Return Index", -1, false, "in", "", "33.10.!MSTART", "^MSTART"),
            new Market("INDEXCME%3AMSTHUSDP", "Morningstar Thailand Index PR USD", -1, false, "us", "", "999.10.MSTHUSDP", "^MSTHUSDP"),
            new Market("INDEXCME%3AMSTHTHBP", "Morningstar Thailand Index PR THB", -1, false, "us", "", "999.10.MSTHTHBP", "^MSTHTHBP"),

            new Market("INDEXFTSE%3AMCX", "FTSE 250 Index", -1, false, "uk", "", "151.10.MCX", "^FTMC"),
            new Market("INDEXFTSE%3AASX", "FTSE All-Share Index", -1, false, "uk", "", "151.10.ASX", "^FTAS"),
            new Market("INDEXFTSE%3ANMX", "FTSE 350 Index", -1, false, "uk", "", "151.10.NMX", "^FTLC"),
            new Market("INDEXFTSE%3AAIM5", "FTSE AIM 50 Index", -1, false, "uk", "", "151.10.AIM5", "AIM5.L"),
            new Market("INDEXFTSE%3AAIM1", "FTSE AIM 100 Index", -1, false, "uk", "", "151.10.AIM1", "AIM1.L"),
            new Market("INDEXFTSE%3AAXX", "FTSE AIM All-Share Index", -1, false, "uk", "", "151.10.AXX", "^FTAI"),
            new Market("INDEXFTSE%3AMCXNUK", "FTSE 250 Net Dividend Index", -1, false, "uk", "", "151.10.MCXNUK", "MCXNUK.L"),
            new Market("INDEXFTSE%3AFSTHF", "FTSE SET Fledgling Index", -1, false, "uk", "", "151.10.FSTHF", "FSTHF.FGI"),
            new Market("INDEXFTSE%3AWITHA", "FTSE Thailand Index", -1, false, "uk", "", "151.10.WITHA", "WITHA.FGI"),
            new Market("INDEXFTSE%3AFTKLPS1X", "FTSE Bursa Malaysia KLCI Daily Short (Price) Index", -1, false, "uk", "", "151.10.FTKLPS1X", "FTKLPS1X.FGI"),
            new Market("INDEXFTSE%3AFTKLPL2X", "FTSE Bursa Malaysia KLCI 2x Daily Leveraged (Price) Index", -1, false, "uk", "", "151.10.FTKLPL2X", "FTKLPL2X.FGI"),

            new Market("INDEXDB%3ADAXK", "DAX KURSINDEX", -1, false, "uk", "", "200.10.DAXK.FRA", "^GDAXIP"),
            new Market("INDEXDB%3ACXPS", "DAXSECTOR SOFTWARE TR", -1, false, "uk", "", "213.10.CXPS", "^CXPSX"),
            new Market("INDEXDB%3A3BV9", "DAXSEC. ALL BANKS PR", -1, false, "uk", "", "213.10.3BV9", "3BV9.DE"),
            new Market("INDEXFTSE%3ADQAS", "FTSE NASDAQ Dubai Qatar 10 Shariah Index", -1, false, "uk", "", "151.10.DQAS", "DQAS.FGI"),
            new Market("INDEXFTSE%3ADKUS", "FTSE NASDAQ Dubai Kuwait 15 Shariah Index", -1, false, "uk", "", "151.10.DKUS", "DKUS.FGI"),

            new Market("INDEXDJX%3ADJIAFTR", "Dow Jones Industrial Average Futures Index (USD) TR", -1, false, "us", "", "30.10.!DJIAFTR", "^DJIAFTR"),
            new Market("INDEXDJX%3ADJIAFT1I", "Dow Jones Industrial Average Futures Inverse Daily Index (USD) TR", -1, false, "us", "", "30.10.!DJIAFT1I", "^DJIAFT1I"),
            new Market("INDEXDJX%3ADJIAFT2I", "Dow Jones Industrial Average Futures 2X Inverse Daily Index (USD) TR", -1, false, "us", "", "30.10.!DJIAFT2I", "^DJIAFT2I"),
            new Market("INDEXDJX%3ADJIAFT2L", "Dow Jones Industrial Average Futures 2X Leveraged Daily Index (USD) TR", -1, false, "us", "", "30.10.!DJIAFT2L", "^DJIAFT2L"),
            new Market("INDEXDJX%3ADWCPF", "Dow Jones U.S. Completion Total Stock Market Index", -1, false, "us", "", "30.10.!DWCPF", "^DWCPF"),
            new Market("INDEXDJX%3ADJT", "Dow Jones Transportation Average", -1, false, "us", "", "30.10.!DJT", "^DJT"),
            new Market("INDEXDJX%3AREI", "Dow Jones Equity REIT Idx", -1, false, "us", "", "30.10.!REI", "^REI"),
            new Market("INDEXDJX%3ADJAT", "Dow Jones Asian Titans 50 Index (USD)", -1, false, "us", "", "30.10.!DJAT", "^DJAT"),
            new Market("INDEXDJX%3AUSDOLLAR", "Dow Jones FXCM Dollar Index", -1, false, "us", "", "30.10.!USDOLLAR", "^USDOLLAR"),

            new Market("INDEXCBOE%3AVXGOG", "CBOE Equity VIX ON Google", -1, false, "us", "", "111.10.VXGOG", "^VXGOG"),
            new Market("INDEXCBOE%3AVXAPL", "CBOE Equity VIX ON Apple", -1, false, "us", "", "111.10.VXAPL", "^VXAPL"),
            new Market("INDEXCBOE%3AVXAZN", "CBOE Equity VIX ON Amazon", -1, false, "us", "", "111.10.VXAZN", "^VXAZN"),
            new Market("INDEXCBOE%3AVIX", "VIX", -1, false, "us", "", "111.10.VIX", "^VIX"),
            new Market("INDEXCBOE%3AVIX1Y", "CBOE 1-Year Volatility Index", -1, false, "us", "", "", "^VIX1Y"),
            new Market("INDEXCBOE%3AVXN", "CBOE NASDAQ Volatil Idx", -1, false, "us", "", "111.10.VXN", "^VXN"),
            new Market("INDEXCBOE%3AVXO", "CBOE S&P 100 Volatil Idx", -1, false, "us", "", "111.10.VXO", "^VXO"),
            new Market("INDEXCBOE%3AVXTH", "CBOE VIX Tail Hedge Index", -1, false, "us", "", "111.10.VXTH", "^VXTH"),

            new Market("INDEXNASDAQ%3ANDX", "NASDAQ-100", -1, false, "us", "", "29.10.NDX", "^NDX"),
            new Market("INDEXNASDAQ%3AXNDX", "NASDAQ-100 Total Return", -1, false, "us", "", "29.10.XNDX", "^XNDX"),
            new Market("INDEXNASDAQ%3AXAI", "EXANTE Altcoin Cryptocurrency Index", -1, false, "us", "", "", "^XAI"),
            new Market("INDEXNASDAQ%3AXAU", "Philadelphia Gold and Silver Index", -1, false, "us", "", "126.10.XAU", "^XAU"),
            new Market("INDEXNASDAQ%3AXRPLX", "Ripple XRP Liquid Index", -1, false, "us", "", "126.10.XRPLX.NAS", "^XRPLX"),
            new Market("INDEXNASDAQ%3AZIR", "Junior Silver Index (Small Cap Miners/Explorers)", -1, false, "us", "", "29.10.ZIR", "^ZIR"),
            new Market("INDEXNASDAQ%3AZIRTR", "Junior Silver TR Index (Small Cap Miners/Explorers)", -1, false, "us", "", "29.10.ZIRTR", "^ZIRTR"),
            new Market("INDEXNASDAQ%3AZIRNTR", "Junior Silver NTR Index (Small Cap Miners/Explorers)", -1, false, "us", "", "29.10.ZIRNTR", "^ZIRNTR"),
            new Market("INDEXNASDAQ%3ANQFGSL", "Nasdaq Future Global Sustainability Leaders", -1, false, "us", "", "29.10.NQFGSL", "^NQFGSL"),
            new Market("INDEXNASDAQ%3ANQFGSLT", "Nasdaq Future TR Global Sustainability Leaders", -1, false, "us", "", "29.10.NQFGSLT", "^NQFGSLT"),
            new Market("INDEXNASDAQ%3ANQFGSLN", "Nasdaq Future NTR Global Sustainability Leaders", -1, false, "us", "", "29.10.NQFGSLN", "^NQFGSLN"),
            new Market("INDEXNASDAQ%3ANQCICLER", "NASDAQ Commodity Crude Oil Index ER", -1, false, "us", "", "29.10.NQCICLER", ""),
            new Market("INDEXNASDAQ%3ACIX100", "Cryptoindex", -1, false, "us", "", "29.10.CIX100", "^CIX100"),
            new Market("INDEXNASDAQ%3AELX", "Ethereum Liquid Index", -1, false, "us", "", "126.10.ELX.NAS", "^ELX"),
            new Market("INDEXNASDAQ%3ANQSGN", "NASDAQ Singapore NTR Index", -1, false, "us", "", "126.10.NQSGN.NAS", "^NQSGN"),
            new Market("INDEXNASDAQ%3AGRNGEO", "NASDAQ OMX Geothermal", -1, false, "us", "", "29.10.GRNGEO", "^GRNGEO"),
            new Market("INDEXNASDAQ%3AGRNGEOX", "NASDAQ OMX Geothermal Total Return", -1, false, "us", "", "29.10.GRNGEOX", "^GRNGEOX"),
            new Market("INDEXNASDAQ%3ARSBLCN", "Nasdaq Blockchain Economy Index", -1, false, "us", "", "126.10.RSBLCN.NAS", "^RSBLCN"),

            new Market("INDEXSP%3ASPNSEINP", "S&P Nigeria Select Equity Income Index (NGN)", -1, false, "us", "", "33.10.!SPNSEINP", "^SPNSEINP"),
            new Market("INDEXSP%3ASPNISUP", "S&P Nigeria Select Index (USD)", -1, false, "us", "", "33.10.!SPNISUP", "^SPNISUP"),
            new Market("INDEXRUSSELL%3ARUT", "Russell 2000 Index", -1, false, "us", "", "", "^RUT"),
            new Market("INDEXRUSSELL%3ARUI", "Russell 1000 Index", -1, false, "us", "", "", "^RUI"),
            new Market("INDEXRUSSELL%3ARUA", "Russell 3000 Index", -1, false, "us", "", "", "^RUA"),
            new Market("INDEXRUSSELL%3AR25I", "Russell 2500 Index", -1, false, "us", "", "", "^R25I"),
            new Market("INDEXTSI%3ATSXE", "S&P/TSX 60 ESG Index", -1, false, "us", "", "127.10.GSPTSXE.TSE", "TSXE.TS"),

            new Market("INDEXNYSEGIS%3AXOI", "NYSE Arca Oil Index", -1, false, "us", "", "", "^XOI"),

            new Market("INDEXASX%3AXAO", "All Ordinaries", -1, false, "", "", "146.10.XAO", "^AORD"),

            new Market("KOSDAQ%3AKOSDAQ", "Kosdaq Composite Index", -1, false, "", "", "141.10.E4_001", "^KQ11","","ajsih7","141","10"),
            new Market("SHE%3A399001", "SZSE Component Index", -1, false, "us", "", "137.10.399001", "399001.SZ","","adg1m7","137","10"),
            new Market("SHE%3A399002", "Shenzhen Component R", -1, false, "us", "", "137.10.399002", "399002.SZ","","adg1p2","137","10"),
            new Market("SHA%3A000010", "SSE 180 Index", -1, false, "us", "", "", "000010.SS"),
            new Market("SHA%3A000016", "SSE 50 Index", -1, false, "us", "", "", "000016.SS"),
            new Market("INDEXEURO%3AN100", "EURONEXT 100", -1, false, "uk", "", "211.10.N100", "^N100","","aecehw","160","10"),
            new Market("INDEXEURO%3ACAIND", "EURONEXT CA Index", -1, false, "uk", "", "211.10.CAIND", "CAIND.AS","","aloyoc","202","10"),
            new Market("INDEXEURO%3ABEL20", "BEL 20 Index", -1, false, "uk", "", "211.10.BEL20", "^BFX","","aaqd2w","207","10"),

            new Market("INDEXBME%3AINDVA", "IVO 10 ST", -1, false, "us", "", "198.10.INDVA", "INDVA.MC"),
            new Market("INDEXBME%3AINDVB", "IVO 12 ST", -1, false, "us", "", "198.10.INDVB", "INDVB.MC"),
            new Market("INDEXBME%3AINDVC", "IVO 15 ST", -1, false, "us", "", "198.10.INDVC", "INDVC.MC"),
            new Market("INDEXBME%3AINDVD", "IVO 18 ST", -1, false, "us", "", "198.10.INDVD", "INDVD.MC"),
            new Market("INDEXBME%3AINDVE", "IVO 10 F", -1, false, "us", "", "198.10.INDVE", "INDVE.MC"),
            new Market("INDEXBME%3AINDVF", "IVO 12 F", -1, false, "us", "", "198.10.INDVF", "INDVF.MC"),
            new Market("INDEXBME%3AINDVG", "IVO 15 F", -1, false, "us", "", "198.10.INDVG", "INDVG.MC"),
            new Market("INDEXBME%3AINDVH", "IVO 18 F", -1, false, "us", "", "198.10.INDVH", "INDVH.MC"),

            new Market("INDEXTYO%3A0000", "Jasdaq Index", -1, false, "us", "", "133.10.1000000DA", "","","a9jukr","133","10"),
            new Market("INDEXBKK%3ASET50", "SET50 Index", -1, false, "us", "", "145.10.!SET50_IND", "^SET50.BK"),
            new Market("INDEXBKK%3ASET100", "SET100 Index", -1, false, "us", "", "145.10.!SET100_IND", "^SET100.BK"),

            new Market("NSE%3ASBICARD","SBI Cards and Payment Services Ltd", -1, false, "in", "", "138.1.SBICARDSMN.NSE",""),
            new Market("NSE%3APRINCEPIPE","Prince Pipes and Fittings Ltd", -1, false, "in", "", "138.1.PRINCEPIPESMN.NSE",""),
            new Market("NSE%3AUJJIVANSFB","Ujjivan Small Finance Bank Ltd", -1, false, "in", "", "138.1.UJJIVANSFBSMN.NSE",""),
            new Market("NSE%3ACSBBANK","CSB Bank Ltd", -1, false, "in", "", "138.1.CSBBANKSMN.NSE",""),
            new Market("NSE%3AVISHWARAJ","Vishwaraj Sugar Industries Ltd", -1, false, "in", "", "138.1.VISHWARAJSMN.NSE",""),
            new Market("NSE%3AIRCTC","Indian Railway Catering And Tourism Corp", -1, false, "in", "", "138.1.IRCTCSMN.NSE",""),
            new Market("NSE%3ASWSOLAR","Sterling and Wilson Solar Ltd", -1, false, "in", "", "138.1.SWSOLARSMN.NSE",""),
            new Market("NSE%3AAFFLE","Affle(India) Ltd", -1, false, "in", "", "138.1.AFFLESMN.NSE",""),
            new Market("NSE%3AINDIAMART","IndiaMART InterMESH Ltd", -1, false, "in", "", "138.1.INDIAMARTSMN.NSE",""),
            new Market("NSE%3ANEOGEN","Neogen Chemicals Ltd", -1, false, "in", "", "138.1.NEOGENSMN.NSE",""),
            new Market("NSE%3APOLYCAB","Polycab India Ltd", -1, false, "in", "", "138.1.POLYCABSMN.NSE",""),
            new Market("NSE%3AMETROPOLIS","Metropolis Healthcare Ltd", -1, false, "in", "", "138.1.METROPOLISSMN.NSE",""),
            new Market("NSE%3ARVNL","Rail Vikas Nigam Ltd", -1, false, "in", "", "138.1.RVNLSMN.NSE",""),
            new Market("NSE%3AMSTCLTD","MSTC Ltd", -1, false, "in", "", "138.1.MSTCLTDSMN.NSE",""),
            new Market("NSE%3ACHALET","Chalet Hotels Ltd", -1, false, "in", "", "138.1.CHALETSMN.NSE",""),
            new Market("NSE%3AXELPMOC","Xelpmoc Design and Tech Ltd", -1, false, "in", "", "138.1.XELPMOCSMN.NSE",""),
            new Market("NSE%3AGRSE","Garden Reach Shipbuilders & Engineers Ltd", -1, false, "in", "", "138.1.GRSESMN.NSE",""),
            new Market("NSE%3AAAVAS","Aavas Financiers", -1, false, "in", "", "138.1.AAVASSMN.NSE",""),
            new Market("NSE%3AIRCON","Ircon International Ltd", -1, false, "in", "", "138.1.IRCONSMN.NSE",""),
            new Market("NSE%3ACREDITACC","CreditAccess Grameen Ltd", -1, false, "in", "", "138.1.CREDITACCSMN.NSE",""),
            new Market("NSE%3AHDFCAMC","HDFC Asset Mgmt", -1, false, "in", "", "138.1.HDFCAMCSMN.NSE",""),
            new Market("NSE%3ATCNSBRANDS","TCNS Clothing Co", -1, false, "in", "", "138.1.TCNSBRANDSSMN.NSE",""),
            new Market("NSE%3AVARROC","Varroc Engineering Ltd", -1, false, "in", "", "138.1.VARROCSMN.NSE",""),

            new Market("LON%3ARR","Rolls-Royce Holding PLC", -1, false, "in", "", "151.1.RR%2F.LON", "","","aoczu2","151","1"),
            new Market("CPH%3ANDA-DK", "Nordea Bank Abp", -1, false, "", "", "172.1.NDA/DKK.CSE", "NDA-DK.CO","","adzhr7","172","1"),
            new Market("STO%3ANDA-SE", "Nordea Bank Abp", -1, false, "", "", "170.1.NDA/SEK.STO", "NDA-SE.ST","","amwyc7","170","1"),
            new Market("HEL%3ANDA-FI","Nordea Bank Abp", -1, false, "", "", "176.1.NDA1V.HEL", "NDA-FI.HE","","ae42qh","176","1"),
            new Market("FRA%3A04Q","Nordea Bank Abp", -1, false, "", "", "200.1.NDB.FRA", "04Q.F","","afgi5r","200","1"),
            new Market("FRA%3A1MG","MGX Minerals Inc", -1, false, "", "", "200.1.MG.FRA", "1MG.F","","bnak3m","200","1")
    };

    /**
     * Primary catalogue, and its order is load-bearing. getMarketEnabled pairs saved flags with
     * entries by index, so inserting, removing or reordering entries shifts every saved flag onto
     * a different market. The case numbers in getReleventMarkets and getSubMarketYTickers also
     * match positions here: 0 to 3 are the first four American entries, 12 to 14 the three group-2
     * entries, and 22 to 25 the four group-4 entries. Counting from 0, the array holds 32 entries.
     */
    public static final Market[] MarketListAll = {
            new Market("INDEXNASDAQ%3A.IXIC", "NASDAQ Composite", 0, true, "us",
                    "", "29.10.%40CCO", "^IXIC",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pWVXlnQVAB?hl=en-US&gl=US&ceid=US%3Aen","a3oxnm","","10"),
            new Market("INDEXDJX%3A.DJI", "Dow Jones Industrial Average", 0, true, "us",
                    "", "30.10.%21DJI", "^DJI",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pWVXlnQVAB?hl=en-US&gl=US&ceid=US%3Aen","a6qja2","30","10"),
            new Market("INDEXSP%3A.INX", "S&P 500", 0, true, "us",
                    "", "111.10.SPX", "^GSPC",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pWVXlnQVAB?hl=en-US&gl=US&ceid=US%3Aen","a33k6h","111","10"),
            new Market("INDEXTSI%3AOSPTX", "TSX Composite index", 0, true, "ca",
                    "", "127.10.0000", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pEUVNnQVAB?hl=en-CA&gl=CA&ceid=CA%3Aen","ab6drw","127","10"),
            new Market("INDEXFTSE%3AUKX", "FTSE 100", 1, true, "uk",
                    "", "151.10.UKX", "^FTSE",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pIUWlnQVAB?hl=en-GB&gl=GB&ceid=GB%3Aen","aopnp2","151","10"),
            new Market("INDEXSTOXX%3ASX5E", "Euro Stoxx 50", 1, false, "",
                    "", "221.10.SX5E", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtUmxHZ0pFUlNnQVAB?hl=de&gl=DE&ceid=DE%3Ade"),
            new Market("INDEXDB%3ADAX", "DAX Performance index", 1, true, "de",
                    "", "213.10.DAX", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtUmxHZ0pFUlNnQVAB?hl=de&gl=DE&ceid=DE%3Ade"),
            new Market("INDEXEURO%3APX1", "CAC 40", 1, true, "",
                    "", "211.10.PX1", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtWnlHZ0pHVWlnQVAB?hl=fr&gl=FR&ceid=FR%3Afr","aecfh7","211","10"),
            new Market("INDEXSWX%3ASMI", "Swiss Market Index(SMI@ PR)", 1, false, "",
                    "", "181.10.SMI", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtWnlHZ0pEU0NnQVAB?hl=fr&gl=CH&ceid=CH%3Afr","an8tqh","181","10"),
            new Market("INDEXVIE%3AATX", "Austrian Traded Index", 1, false, "",
                    "", "194.10.ATX", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtUmxHZ0pCVkNnQVAB?hl=de&gl=AT&ceid=AT%3Ade"),
            new Market("INDEXBME%3AIB", "IBEX 35", 1, false, "",
                    "", "198.10.%21IBEX", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnpHZ0pGVXlnQVAB?hl=es&gl=ES&ceid=ES%3Aes"),
            new Market("WSE%3AWIG", "WIG", 1, false, "",
                    "", "42.10.PL9999999995", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FuQnNHZ0pRVENnQVAB?hl=pl&gl=PL&ceid=PL%3Apl"),
            new Market("INDEXNSE%3ANIFTY_50", "NIFTY 50", 2, true, "in",
                    "", "138.10.NIFTY50", "^NSEI",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pKVGlnQVAB?hl=en-IN&gl=IN&ceid=IN%3Aen","ahkqww","138","10"),
            new Market("INDEXBOM%3ASENSEX", "S&P BSE Sensex", 2, true, "in",
                    "", "139.10.1", "^BSESN",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pKVGlnQVAB?hl=en-IN&gl=IN&ceid=IN%3Aen"),
            new Market("SGX%3ANIFTY50FUTURE","GIFT Nifty50 Index Futures", 2, false, "in",
                    "", "", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pKVGlnQVAB?hl=en-IN&gl=IN&ceid=IN%3Aen"),
            new Market("SES%3A^STI", "Straits Time Index", 3, true, "en_sg",
                    "", "151.10.FTSTI", "^STI",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pUUnlnQVAB?hl=en-SG&gl=SG&ceid=SG%3Aen","awwjim","151","10"),
            new Market("INDEXHANGSENG%3AHSI", "Hang Seng index", 3, true, "",
                    "", "134.10.HSI", "",
                    "CAAqKggKIiRDQkFTRlFvSUwyMHZNRGx6TVdZU0JYcG9MVWhMR2dKSVN5Z0FQAQ?hl=zh-HK&gl=HK&ceid=HK%3Azh-Hant"),
            new Market("SHA%3A000001", "SSE Composite Index", 3, false, "",
                    "", "136.10.000001", "000001.SS",
                    "CAAqKggKIiRDQkFTRlFvSUwyMHZNRGx6TVdZU0JYcG9MVU5PR2dKRFRpZ0FQAQ?hl=zh-CN&gl=CN&ceid=CN%3Azh-Hans"),
            new Market("TPE%3ATAIEX", "TSEC weighted index", 3, false, "",
                    "", "144.10.%21WTIND", "",
                    "CAAqKggKIiRDQkFTRlFvSUwyMHZNRGx6TVdZU0JYcG9MVlJYR2dKVVZ5Z0FQAQ?hl=zh-TW&gl=TW&ceid=TW%3Azh-Hant","anco4c","144","10"),
            new Market("INDEXNIKKEI%3ANI225", "NIKKEI 225", 3, true, "",
                    "", "132.10.100000018", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtcGhHZ0pLVUNnQVAB?hl=ja&gl=JP&ceid=JP%3Aja","a9j7bh","132","10"),
            new Market("INDEXBKK%3ASET", "SET Index", 3, false, "",
                    "", "145.10.%21SET_IND", "^SET.BK",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FuUm9HZ0pVU0NnQVAB?hl=th&gl=TH&ceid=TH%3Ath","aniosm","145","10"),
            new Market("KRX%3AKOSPI", "KOSPI Composite Index", 3, false, "",
                    "", "141.10.D0_001", "KOSPI.KS",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtdHZHZ0pMVWlnQVAB?hl=ko&gl=KR&ceid=KR%3Ako","ajsd6h","141","10"),
            new Market("INDEXASX%3AXJO", "S&P/ASX 200", 4, true, "au",
                    "", "146.10.XJO", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pCVlNnQVAB?hl=en-AU&gl=AU&ceid=AU%3Aen"),
            new Market("INDEXASX%3AXTO", "S&P/ASX 100[XTO]", 4, false, "au",
                    "", "146.10.XTO", "",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pCVlNnQVAB?hl=en-AU&gl=AU&ceid=AU%3Aen"),
            new Market("NZE%3ANZ50G", "S&P/NZX 50 Index", 4, false, "nz",
                    "", "147.10.NZ50", "^NZ50",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pPV2lnQVAB?hl=en-NZ&gl=NZ&ceid=NZ%3Aen","alr4m7","147","10"),
            new Market("NZE%3ANZ20C", "S&P/NZX 20 Capital Index", 4, false, "nz",
                    "", "147.10.NZ20%2FC", "NZ20C.NZ",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pPV2lnQVAB?hl=en-NZ&gl=NZ&ceid=NZ%3Aen","alr4jc","147","10"),
            new Market("TLV%3A142", "Tel Aviv TA-35", 5, false, "",
                    "", "292.10.142", "TA35.TA",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FtVnVHZ0pKVENnQVAB?hl=en-IL&gl=IL&ceid=IL%3Aen"),
            new Market("INDEXIST%3AXU100", "BIST 100", 5, false, "",
                    "", "432.10.TR-XU100", "XU100.IS",
                    "CAAqJggKIiBDQkFTRWdvSUwyMHZNRGx6TVdZU0FuUnlHZ0pVVWlnQVAB?hl=tr&gl=TR&ceid=TR%3Atr"),
            new Market("TADAWUL%3ATASI", "Tadawul All Shares Index", 5, false, "",
                    "", "301.10.AB-ADSMI", "^TASI.SR"),
            new Market("INDEXBVMF%3AIBOV", "Índice Bovespa", 6, false, "",
                    "", "56.10.IBOV", "",
                    "CAAqKggKIiRDQkFTRlFvSUwyMHZNRGx6TVdZU0JYQjBMVUpTR2dKQ1VpZ0FQAQ?hl=pt-BR&gl=BR&ceid=BR%3Apt-419"),
            new Market("INDEXBMV%3AME", "IPC MEXICO", 6, false, "",
                    "", "50.10.ME", "",
                    "CAAqLAgKIiZDQkFTRmdvSUwyMHZNRGx6TVdZU0JtVnpMVFF4T1JvQ1RWZ29BQVAB?hl=es-419&gl=MX&ceid=MX%3Aes-419","ale3jc","50","10"),
            new Market("INDEXBMV%3AME", "IPC MEXICO", 6, false, "",
                    "", "50.10.ME", "",
                    "CAAqLAgKIiZDQkFTRmdvSUwyMHZNRGx6TVdZU0JtVnpMVFF4T1JvQ1RWZ29BQVAB?hl=es-419&gl=MX&ceid=MX%3Aes-419","ale3jc","50","10")
    };

    /**
     * Always added by getAdditionalInfoSymbolsAll, and also returned as a fresh list for group 0
     * by getAdditionalInfoSymbols. The set in the caller collapses the repeat and the overlaps
     * with the commodities list.
     */
    public static final String[] group0_addition_tickers = {"^RUT","YM=F","ES=F"};

    /**
     * Seven names. The group values used in MarketListAll run from 0 to 6, so each of those values
     * has a name at the matching index here.
     */
    public static final String[] MGROUPS = {"AMERICA", "EUROPE", "INDIA", "ASIA", "South Pacific", "Middle East", "Central & South America"};

    /**
     * Returns the getTicker value of the first entry whose getMtkr equals the input, ignoring
     * case. It tries the input as given, then URL-encoded, then URL-decoded. It returns null when
     * neither array matches.
     */
    public static String M2Gtkr(String mtkr) {
        for (Market mm : MarketListAll) {
            // The plain comparison comes first, so an input already in the stored form returns
            // without any encoding work.
            if (mm.getMtkr().equalsIgnoreCase(mtkr)) {
                return mm.getTicker();
            }
            // Both variants are computed again for every entry, always from the untouched input.
            // Example: INDEXDJX:.DJI encodes to INDEXDJX%3A.DJI, because URLEncoder turns the
            // colon into %3A and keeps the dot, so a colon form can match a %3A form. Decoding
            // handles the reverse case. URLDecoder.decode throws IllegalArgumentException on a
            // malformed percent sequence, and this catch does not handle that.
            try {
                String tt1 = URLEncoder.encode(mtkr, "UTF-8");
                String tt2 = URLDecoder.decode(mtkr,"UTF-8");
                if (mm.getMtkr().equalsIgnoreCase(tt1)) {
                    return mm.getTicker();
                } else if (mm.getMtkr().equalsIgnoreCase(tt2)) {
                    return mm.getTicker();
                }
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
            }
        }
        // This second pass runs only after every MarketListAll entry has been tried with all three
        // forms, using the same matching rules.
        for (Market mi : MarketListIndices) {
            if (mi.getMtkr().equalsIgnoreCase(mtkr)) {
                return mi.getTicker();
            }
            try {
                String tt1 = URLEncoder.encode(mtkr, "UTF-8");
                String tt2 = URLDecoder.decode(mtkr,"UTF-8");
                if (mi.getMtkr().equalsIgnoreCase(tt1)) {
                    return mi.getTicker();
                } else if (mi.getMtkr().equalsIgnoreCase(tt2)) {
                    return mi.getTicker();
                }
            }catch (UnsupportedEncodingException e){
                e.printStackTrace();
                Log.e(TAG,e.toString());
            }
        }
        // Null tells the caller that no form of the input matched either catalogue.
        return null;
    }

    /**
     * Reverse of M2Gtkr. It matches getTicker case-insensitively and returns getMtkr, first in
     * MarketListAll and then in MarketListIndices, with no encoding variants. The input must
     * therefore already be in the exact stored ticker form, and a miss returns null.
     */
    public static String G2Mtkr(String gtkr) {
        for (Market mm : MarketListAll) {
            if (mm.getTicker().equalsIgnoreCase(gtkr)) {
                return mm.getMtkr();
            }
        }
        for (Market mi : MarketListIndices) {
            if (mi.getTicker().equalsIgnoreCase(gtkr)) {
                return mi.getMtkr();
            }
        }
        return null;
    }

    /**
     * Looks up an entry by getTicker, ignoring case, across both catalogues in the same order as
     * G2Mtkr. It returns that entry's mv2tkr field as stored, so only the built-in entries can
     * answer, and a miss returns null.
     */
    public static String Get2Mv2TkrPreDefinedOnly(String tkr){
        for (Market mm:MarketListAll){
            if(mm.getTicker().equalsIgnoreCase(tkr)){
                return mm.mv2tkr;
            }
        }
        for (Market mi:MarketListIndices){
            if(mi.getTicker().equalsIgnoreCase(tkr)){
                return mi.mv2tkr;
            }
        }
        return null;
    }

    /**
     * Name of the single private SharedPreferences file holding every value this class saves.
     */
    private static final String DATA_FILE_MARKETLIST = "wsm.prefs.marketlists";
    /**
     * Stores the enabled flags as a JSON array string.
     */
    private static final String KEY_market_enabled = "MARKET_ENABLES";
    /**
     * Saves the flags as a JSON array string in array order, so the element at index j must
     * describe MarketListAll[j] for getMarketEnabled to read it back correctly.
     */
    public static void saveMarketEnabled(Context context, boolean[] me) {
        JSONArray mArr = new JSONArray();
        // Iterates by index so the stored array keeps the caller's ordering exactly.
        for (int j = 0; j < me.length; j++) {
            mArr.put(me[j]);
        }
        String tempStr = mArr.toString();
        // apply() writes in the background. A read made right after in the same process still sees
        // the new value through the shared preferences object in memory.
        context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putString(KEY_market_enabled, tempStr).apply();
    }
    /**
     * Builds one flag per MarketListAll entry. It starts from each entry's isEnabled default and
     * then overwrites by position with whatever was saved. Example: with 32 entries and a saved
     * value of [false,true], entries 0 and 1 take the saved values and entries 2 to 31 keep their
     * defaults. Saved elements beyond 31 are ignored.
     */
    public static boolean[] getMarketEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE);
        int size = MarketListAll.length;
        boolean[] rArray = new boolean[size];
        // These defaults are what remain for any index the saved array does not reach, including
        // every index when nothing has been saved yet.
        for(int j=0;j<size;j++){
            rArray[j] = MarketListAll[j].isEnabled();
        }
        // A missing key reads as an empty array, which parses without error and leaves all
        // defaults in place.
        String tempStrVal = settings.getString(KEY_market_enabled, "[]");
        try {
            JSONArray jArray = new JSONArray(tempStrVal);
            for (int k = 0;k<jArray.length();k++){
                // Guards against a saved array longer than the catalogue, for example one written
                // before entries were removed, so it cannot index past rArray.
                if(k<size) {
                    // An element that cannot be read as a boolean becomes true rather than keeping
                    // the entry's default.
                    rArray[k] = jArray.optBoolean(k,true);
                }
            }
        }catch (JSONException e){
            // Unparseable stored text is logged, and the defaults, possibly partly overwritten,
            // are still returned.
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
        return rArray;
    }
    /**
     * Returns the saved flags exactly as stored, with no catalogue defaults and no length
     * adjustment. The length equals the saved array's length and is zero when nothing has been
     * saved or the text cannot be parsed. Unreadable elements still become true.
     */
    public static boolean[] getMarketEnabledUnModified(Context context) {
        SharedPreferences settings = context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE);
        String temp_tmkrlist = settings.getString(KEY_market_enabled, "[]");
        ArrayList<Boolean> tmkrlist_ = new ArrayList<>();
        try {
            JSONArray tempArray = new JSONArray(temp_tmkrlist);
            for (int i = 0; i < tempArray.length(); i++) {
                tmkrlist_.add(tempArray.optBoolean(i, true));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        // The Boolean list is copied into a primitive array. The list only ever receives
        // optBoolean results, so unboxing never meets a null.
        boolean[] aq = new boolean[tmkrlist_.size()];
        for (int i = 0; i < aq.length; i++) {
            aq[i] = tmkrlist_.get(i);
        }
        return aq;
    }
    /**
     * The key comes from a string resource rather than a constant here, so both methods need a
     * Context that can resolve R.string.pref_key_main_market_index.
     */
    public static void saveMainMarketIndex(Context context, int mi) {
        String temp = context.getResources().getString(R.string.pref_key_main_market_index);
        context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putInt(temp, mi).apply();
    }
    public static int getMainMarketIndex(Context context) {
        String temp = context.getResources().getString(R.string.pref_key_main_market_index);
        SharedPreferences settings = context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE);
        // Returns 0 until something is saved. Index 0 selects the American sub-market list in
        // getSubMarketYTickers.
        return settings.getInt(temp, 0);
    }

    /**
     * Returns two companion market strings for a position in MarketListAll, always leaving out the
     * entry at that position. Example: 13 is the S&P BSE Sensex entry, and it yields NIFTY 50 plus
     * the GIFT Nifty future. Any value without a case, such as 5 or -1, yields an empty list.
     */
    public static List<String> getReleventMarkets(int gr){
        List<String> markets = new ArrayList<>();
        switch (gr){
            case 0:
                markets.add("INDEXDJX%3A.DJI");
                markets.add("INDEXSP%3A.INX");
                break;
            case 1:
                markets.add("INDEXNASDAQ%3A.IXIC");
                markets.add("INDEXSP%3A.INX");
                break;
            // Positions 2 (S&P 500) and 3 (TSX) fall through to share one list, the NASDAQ and Dow
            // entries.
            case 2:
            case 3:
                markets.add("INDEXNASDAQ%3A.IXIC");
                markets.add("INDEXDJX%3A.DJI");
                break;
            // Position 4 is the FTSE 100 entry. Its companions are two FTSE indices from
            // MarketListIndices, not other MarketListAll entries.
            case 4:
                markets.add("INDEXFTSE%3AASX");
                markets.add("INDEXFTSE%3AAIM1");
                break;
            // Positions 12 and 13 are the NIFTY 50 and Sensex entries. Each one gets the other
            // plus the NIFTY future. Position 14, the future itself, has no case and gets an empty
            // list.
            case 12:
                markets.add("INDEXBOM%3ASENSEX");
                markets.add("SGX%3ANIFTY50FUTURE");
                break;
            case 13:
                markets.add("INDEXNSE%3ANIFTY_50");
                markets.add("SGX%3ANIFTY50FUTURE");
                break;
            // Positions 22 to 25 are XJO, XTO, NZ50G and NZ20C. Each returns two of the other
            // Australia/New Zealand entries.
            case 22:
                markets.add("INDEXASX%3AXTO");
                markets.add("NZE%3ANZ50G");
                break;
            case 23:
                markets.add("INDEXASX%3AXJO");
                markets.add("NZE%3ANZ50G");
                break;
            case 24:
                markets.add("NZE%3ANZ20C");
                markets.add("INDEXASX%3AXJO");
                break;
            case 25:
                markets.add("NZE%3ANZ50G");
                markets.add("INDEXASX%3AXJO");
                break;
        }
        // The list is new on each call, so the caller may modify it.
        return markets;
    }

    /**
     * Returns the getGroup value of the first MarketListAll entry whose getTicker matches,
     * ignoring case. It returns -1 when none matches, because MarketListIndices is not searched.
     */
    public static int getMarketGroup(String gtkr){
        for (Market mm:MarketListAll){
            if(mm.getTicker().equalsIgnoreCase(gtkr)){
                return mm.getGroup();
            }
        }
        // -1 stays outside the 0 to 6 range used by the catalogue, which lets callers filter with
        // a >= 0 test.
        return -1;
    }

    // Get all symbols needed to get additional info (market and commodities)
    public static String getAdditionalInfoSymbolsAll(Context context){
        // Collect the market groups of the active tickers
        ArrayList<String> activeTickers = Utils.getMarketActiveTickers(context);
        // Using a Set keeps each group once, however many active tickers belong to it.
        Set<Integer> tgroup = new HashSet<>();
        for(String ss:activeTickers){
            // The lookup runs twice per ticker. A negative result means the ticker is not in
            // MarketListAll, and such tickers are skipped.
            if(MarketUtils.getMarketGroup(ss)>=0){
                tgroup.add(MarketUtils.getMarketGroup(ss));
            }
        }
        // A HashSet removes symbols repeated across the sources, but its iteration order is
        // unspecified, so the order of the joined output is not stable.
        Set<String> tickers = new HashSet<>();
        // The group-0 symbols are added whatever groups are active.
        tickers.addAll(new ArrayList<>(Arrays.asList(group0_addition_tickers)));
        // Only group 0 returns a non-empty list, and that list repeats the one already added, so
        // this loop adds nothing new today.
        for (int gg:tgroup){
            tickers.addAll(MarketUtils.getAdditionalInfoSymbols(gg));
        }
        // Adds the sub-market list for the saved main index. Example: with index 0, this adds
        // ^VIX, ^NYA, ^XAX and ^CMC200, while ^RUT is already present.
        tickers.addAll(getSubMarketYTickers(getMainMarketIndex(context)));
        // The commodities add six new symbols, since ES=F and YM=F are already present. With main
        // index 0 the set ends up holding 13 symbols.
        tickers.addAll(getCommoditiesList());
        // The symbols are joined with commas and no spaces. An empty set would give an empty
        // string, but the group-0 symbols always prevent that.
        return TextUtils.join(",", tickers);
    }

    /**
     * Splits a fixed comma-separated string into a new mutable list of six crypto pair symbols.
     */
    public static List<String> getCryptoList(){
        String defStr = "BTC-USD,ETH-USD,XRP-USD,USDT-USD,BCH-USD,LTC-USD";
        String[] tempStrArray = TextUtils.split(defStr, ",");
        return new ArrayList<>(Arrays.asList(tempStrArray));
    }

    /**
     * A new mutable list of the eight fixed symbols on each call. ES=F and YM=F here overlap
     * group0_addition_tickers.
     */
    public static List<String> getCommoditiesList(){
        String defStr = "ES=F,YM=F,CL=F,NQ=F,GC=F,SI=F,RTY=F,ZB=F";
        String[] tempStrArray = TextUtils.split(defStr, ",");
        return new ArrayList<>(Arrays.asList(tempStrArray));
    }

    /**
     * Returns a mutable list for a group number. Group 0 gets a copy of group0_addition_tickers,
     * and every other value gets an empty list.
     */
    public static ArrayList<String> getAdditionalInfoSymbols(int group) {
        ArrayList<String> tickers = new ArrayList<>();
        switch (group) {
            case 0:
                String str = "";
                String[] tempStrArray = TextUtils.split(str, ",");
                // Wrapping in a new ArrayList gives the caller a list it can resize without
                // touching the shared static array.
                tickers = new ArrayList<>(Arrays.asList(group0_addition_tickers));
                break;
        }
        return tickers;
    }

    /**
     * Maps a main market index to extra index symbols. Cases 0 to 3 match the four American
     * entries at the start of MarketListAll, and 12 to 14 match the three India-group entries. Any
     * other index gets an empty list.
     */
    public static ArrayList<String> getSubMarketYTickers(int mindex) {
        ArrayList<String> subMarketTickers = new ArrayList<>();
        switch (mindex) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Five symbols shared by the four American main-market choices.
                String str1 = "^RUT,^VIX,^NYA,^XAX,^CMC200";
                String[] tempStrArray = TextUtils.split(str1, ",");
                subMarketTickers = new ArrayList<>(Arrays.asList(tempStrArray));
                break;
            case 12:
            case 13:
            case 14:
                // Nine symbols shared by the India-group main-market choices.
                String str2 = "^INDIAVIX,^CRSMID,^CNXSC,^CNXIT,^NSEBANK,^CNXAUTO,^CNXCMDT,^CNXENERGY,^CNXFMCG";
                String[] tempStrArray2 = TextUtils.split(str2, ",");
                subMarketTickers = new ArrayList<>(Arrays.asList(tempStrArray2));
                break;
            // Default leaves the empty list created above, so the caller can add all of the result
            // without a null check.
            default:
                break;
        }
        return subMarketTickers;
    }

    /**
     * Reads a one-time flag from the shared preferences file. It returns false until
     * saveV39Updated stores true.
     */
    public static boolean getV39Updated(Context mcontext){
        SharedPreferences pref = mcontext.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_v39_done,false);
    }

    /**
     * Declaring this constant below the getter that uses it is legal, because static constants are
     * resolved independently of textual order inside methods.
     */
    private static final String KEY_v39_done = "V39Done";
    public static void saveV39Updated(Context mcontext, boolean wt){
        mcontext.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putBoolean(KEY_v39_done, wt).apply();
    }

    private static final String KEY_user_input_curr = "USER_INPUT_CURRENCIES_VAL";
    /**
     * The amount is stored as a float, so precision is lost. Example: saving 0.1 reads back as
     * 0.10000000149011612 from getUserCurrenciesLastInput.
     */
    public static void saveUserCurrenciesLastInput(Context context,double amt){
        context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putFloat(KEY_user_input_curr, (float)amt).apply();
    }

    public static double getUserCurrenciesLastInput(Context context){
        // Returns 1.0 until an amount has been saved.
        return (double)(context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).getFloat(KEY_user_input_curr,1.0f));
    }

    private static final String KEY_user_currencies = "USER_CURRENCIES";
    /**
     * Stores the caller's string unchanged, with no validation of its contents or separator.
     */
    public static void saveUserCurrencies(Context context, String earnigsSymb){
        context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putString(KEY_user_currencies, earnigsSymb).apply();
    }
    public static String getUserCurrencies(Context context) {
        // Falls back to the six comma-separated default pairs until a value has been saved.
        return context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).
                getString(KEY_user_currencies, getCurrencySymbolsDefault());
    }

    private static final String KEY_user_calculator = "USER_CALCULATOR";
    /**
     * Saves the calculator's currency string unchanged. getCalculatorCurrencies returns EURUSD=X
     * until a value is stored.
     */
    public static void saveCalculatorCurrencies(Context context, String currencyAll){
        context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).edit().putString(KEY_user_calculator, currencyAll).apply();
    }
    public static String getCalculatorCurrencies(Context context){
        return context.getSharedPreferences(DATA_FILE_MARKETLIST, Context.MODE_PRIVATE).getString(KEY_user_calculator, "EURUSD=X");
    }

    /**
     * Supplies the default for getUserCurrencies. A new user sees these six pairs in this order.
     */
    private static String getCurrencySymbolsDefault(){
        String defString = "EURUSD=X,GBPUSD=X,USDJPY=X,USDINR=X,USDAUD=X,USDCAD=X";
        return defString;
    }
}

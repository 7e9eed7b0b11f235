/*
 * Rates a password from 1 (too weak) to 4 (strong) through a single eagerly built instance behind
 * the static check. _check applies its tests in order and returns at the first that fires: empty
 * or dictionary word, then a serial whole string, then all characters from one of the three sorted
 * letter or digit tables. Otherwise it splits the password into runs and rates it 3 when every run
 * is serial, else 4.
 */
package com.cyrelix.nea.core.security.pwd;

import com.cyrelix.nea.core.util.WordsUtil;
import com.cyrelix.nea.util.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * 密码强度检查：
 * 1）包含的字符种类：大写字母（A - Z）、小写字母（a - z）和数字（0 - 9）。
 * 2）不能为字典中完整的一个词。
 * 3）不能为字符重复，如aaa。
 * 4）不能为连续字符，如123、cba。
 */
public class PwdStrength {
    private static PwdStrength instance = new PwdStrength();
    
    private PwdStrength() {}
    
    private char[] lowerChars = getSortedCharArray("abcdefghijklmnopqrstuvwxyz");
    private char[] upperChars = getSortedCharArray("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    private char[] numberChars = getSortedCharArray("0123456789");
    
    /**
     * Arrays.binarySearch in getUsageCount needs the table sorted.
     */
    private char[] getSortedCharArray(String s){
        char[] charArray = s.toCharArray();
        Arrays.sort(charArray);
        
        return charArray;
    }
    
    private int getUsageCount(String s, char[] charArray){
        int count = 0;
        
        for(int i=0; i<s.length(); i++){
            if(Arrays.binarySearch(charArray, s.charAt(i)) >= 0){
                count++;
            }
        }
        return count;
    }
    
    /**
     * 是否为有序字符。如，1234、987、aaaa
     */
    private boolean isSerial(String s){
        if(s.length()<2) return false;
        
        char[] cs = s.toCharArray();
        HashSet set = new HashSet();
        
        //增序
        boolean isContinuous = true;
        for(int i=0;i<cs.length-1; i++){
            // Chars are compared as numbers, so "123" passes because '2' is '1'+1 and '3' is
            // '2'+1.
            isContinuous = cs[i+1]==cs[i]+1;
            if(!isContinuous){
                break;
            }
        }
        if(isContinuous) return true;
        
        //减序
        isContinuous = true;
        for(int i=0;i<cs.length-1; i++){
            isContinuous = cs[i+1]==cs[i]-1;
            if(!isContinuous){
                break;
            }
        }
        if(isContinuous) return true;
        
        for(int i=0;i<cs.length-1; i++){
            set.add(cs[i]);
        }
        if(set.size()==1) return true;
        
        return false;
    }
    
    /**
     * Split string into following elements:
     *   1. continuous a-z, A-Z, 0-9 characters, or repeats of the same character, are in same element;
     *   2. otherwise, a new element is started;
     */
    private List<StringBuilder> split(String s){
        ArrayList<StringBuilder> al = new ArrayList<StringBuilder>();
        StringBuilder sb = new StringBuilder();
        char[] cs = s.toCharArray();
        // Reads cs[0] unguarded, so the string must be non-empty.
        sb.append(cs[0]);
        char start = cs[0];
        for(int i=1; i<cs.length; i++){
            char c = cs[i];
            // A character joins the current run when it is in the same class as the run's first
            // character, or equals that character; for example, "abc__" gives "abc" and "__".
            if( (start>='a'&&start<='z' && c>='a'&&c<='z')
            ||  (start>='A'&&start<='Z' && c>='A'&&c<='Z')
            ||  (start>='0'&&start<='9' && c>='0'&&c<='9') 
            ||  (start==c)){
                sb.append(c);
            }
            else{
                al.add(sb);
                sb = new StringBuilder();
                sb.append(c);
                start = c;
                continue;
            }
        }
        al.add(sb);
        return al;
    }
    
    /**
     * Check password
     * @param passwd
     * @return 1, too weak; 2, weak; 3, medium; 4, strong.
     */
    public static int check(String passwd){
        return instance._check(passwd);
    }
    
    private int _check(String passwd){
        if(Validator.isNull(passwd)) return 1;
        
        if(WordsUtil.isDictionaryWord(passwd)) return 1;
        
        int len = passwd.length();
        
        // Checked before the class test, so "12345" scores 1 rather than 2.
        if(isSerial(passwd)) return 1;
        
        // A count equal to the length means one class covers the whole password; for example,
        // "aaabcafdfsdf" scores 2.
        if(   getUsageCount(passwd, lowerChars)==len 
           || getUsageCount(passwd, upperChars)==len 
           || getUsageCount(passwd, numberChars)==len){
            return 2;
        }
        
        // A run of one character is never serial, so "aaa222D" splits into "aaa", "222" and "D"
        // and scores 4, while "aaa222DD" ends in the serial run "DD" and scores 3.
        List<StringBuilder> groups = split(passwd);
        boolean isAllSerial = true;
        for(int i=0; i<groups.size(); i++){
            if(!isSerial(groups.get(i).toString())){
                isAllSerial = false;
            }
        }
        
        return isAllSerial ? 3: 4;
    }
    
    /**
     * Prints true for each sample whose score matches the expected value.
     */
    public static void main(String[] args) throws Exception{
        System.out.println(check("1111")==1);
        System.out.println(check("12345")==1);
        System.out.println(check("gfed")==1);
        System.out.println(check("aaabcafdfsdf")==2);
        System.out.println(check("abc123")==3);
        System.out.println(check("abc__")==3);
        System.out.println(check("aaa222")==3);
        System.out.println(check("aaa222D")==4);
        System.out.println(check("aaa222DD")==3);
    }
}

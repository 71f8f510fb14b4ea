/*
 * Turns a price string made of an amount and a currency symbol into a ParsedAmount. The result
 * holds the number, the raw symbol and a code found in a table whose rows start with the code
 * followed by its known symbols.
 */
package com.obnomex.util;

public final class CurrencyParser {

    /**
     * Rows are searched in order and the first match wins, so kr maps to DKK, the earliest row
     * holding it.
     */
    private static final String[][] currencyTable =
    {
        {"BGN", "Lv", "\u043b\u0432."}
        ,{"CHF"}
        ,{"CZK", "K\u010d", "\u041a\u0447"}
        ,{"DKK", "Dkr", "kr"}
        ,{"EUR", "\u20ac"}
        ,{"GBP", "\u00a3", "GB\u00a3", "\u00a3UK"}
        ,{"HUF", "Ft"}
        ,{"NOK", "kr", "NKr"}
        ,{"PLN", "z\u0142", "zl", "\u0437\u043b"}
        ,{"RON", "L"}
        ,{"RUB", "\u0440\u0443\u0431.", "\u0420\u0443\u0431.",
		  "\u0440\u0430\u0441. \u0440\u0443\u0431."}
        ,{"SEK", "kr"}
        ,{"USD", "$US", "US$", "$"}
    };

    /**
     * Example: "12,50 USD" gives amount 12.5, currency USD and code USD. An unknown symbol gets
     * code ---. A null, space-led or non-numeric input returns null.
     */
    public static ParsedAmount parse (String price){
        try {
            //parse data and symbol
            final String tokens[] = price.split("\\s");
			
            final ParsedAmount result = new ParsedAmount();
			result.amount = Double.parseDouble(tokens[0].replace(',','.'));
            result.currency = tokens[tokens.length -1];
            
            //translate the symbol
            boolean found = false;
            final String search = result.currency;
			translationZone:
            for (int i=0; i<currencyTable.length && !found; i++){
				for (int k=0; k<currencyTable[i].length; k++){
					if (currencyTable[i][k].equals(search)){
						found = true;
						result.code = currencyTable[i][0];
						break translationZone;
					}
				}
            }
			if (!found){
				result.code = "---";
			}

            return result;
        }catch (Throwable t){
            return null;
        }
    }

}

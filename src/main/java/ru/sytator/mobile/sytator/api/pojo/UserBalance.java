/*
 * Holds three string values with plain accessors, two helpers that parse them as numbers, and
 * value equality over all three fields.
 */
package ru.sytator.mobile.sytator.api.pojo;

public class UserBalance {

    private String balance;
    private String lastDiscountDate;
    private String allcost;

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getLastDiscountDate() {
        return lastDiscountDate;
    }

    public void setLastDiscountDate(String lastDiscountDate) {
        this.lastDiscountDate = lastDiscountDate;
    }

    public String getAllcost() {
        return allcost;
    }

    public void setAllcost(String allcost) {
        this.allcost = allcost;
    }

    public double getBalanceInDouble() {
        // "12.50" gives 12.5. A null balance throws NullPointerException, and text that is not a
        // number throws NumberFormatException.
        return Double.parseDouble(balance);
    }

    public long getDateTimestamp() {
        // The string must be a whole number: "1.5" or null throws NumberFormatException.
        return Long.parseLong(lastDiscountDate);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass is never equal to a
        // UserBalance.
        if (o == null || getClass() != o.getClass()) return false;

        UserBalance that = (UserBalance) o;

        // Null-safe comparison: two null balances count as equal, but a null and a non-null
        // balance do not.
        if (balance != null ? !balance.equals(that.balance) : that.balance != null)
            return false;
        if (lastDiscountDate != null ? !lastDiscountDate.equals(that.lastDiscountDate) : that.lastDiscountDate != null)
            return false;
        return allcost != null ? allcost.equals(that.allcost) : that.allcost == null;

    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, each null counting as 0, so equal objects
        // always get equal hash codes.
        int result = balance != null ? balance.hashCode() : 0;
        result = 31 * result + (lastDiscountDate != null ? lastDiscountDate.hashCode() : 0);
        result = 31 * result + (allcost != null ? allcost.hashCode() : 0);
        return result;
    }
}

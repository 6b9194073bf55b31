/**
 * Splits an item count into fixed-size pages and reports the current page's size, which differs
 * only on the last page.
 */
public final class Pager{
    private byte[] pageInfo;

    public Pager(int totalItems,int pageSize){
        this.computePages(totalItems,pageSize);
    }

    /**
     * Page count rounds up: 23 items of 10 give 3 pages, the last of 3; 20 give 2, the last of 10;
     * 0 give 0.
     */
    private void computePages(int totalItems,int pageSize){
        this.pageInfo=new byte[6];
        this.pageInfo[5]=(byte)totalItems;
        this.pageInfo[0]=0;
        this.pageInfo[1]=0;
        byte totalPages=(byte)(totalItems/pageSize);
        if(totalItems%pageSize!=0)
            ++totalPages;
        this.pageInfo[3]=totalPages;
        this.pageInfo[2]=(byte)pageSize;
        byte lastPageSize=(byte)(totalItems%pageSize);
        if(totalItems!=0&&totalItems%pageSize==0)
            lastPageSize=this.pageInfo[2];
        this.pageInfo[4]=lastPageSize;
    }

    public final byte getPageSize(){
        if(this.pageInfo[1]==this.pageInfo[3]-1)
            return this.pageInfo[4];
        return this.pageInfo[2];
    }
}
